package kd.bos.openapi.api.result;

import java.util.List;
import java.util.Map;

/** Stand-in for the platform's outcome of one row of the save API. */
public class ApiSaveItemData {
    private final Object id;
    private final Map<String, Object> keys;
    private final boolean billStatus;
    private final List<ApiSaveRowErrorData> errors;

    public ApiSaveItemData(Object id, Map<String, Object> keys, boolean billStatus, List<ApiSaveRowErrorData> errors) {
        this.id = id;
        this.keys = keys;
        this.billStatus = billStatus;
        this.errors = errors;
    }

    public Object getId() {
        return id;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public List<ApiSaveRowErrorData> getErrors() {
        return errors;
    }
}
