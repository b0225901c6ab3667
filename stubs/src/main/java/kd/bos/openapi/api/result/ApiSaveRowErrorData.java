package kd.bos.openapi.api.result;

import java.util.Set;

/** Stand-in for the platform's errors of one row the save API refused. */
public class ApiSaveRowErrorData {
    private final Set<String> rowMsg;

    public ApiSaveRowErrorData(Set<String> rowMsg) {
        this.rowMsg = rowMsg;
    }

    public Set<String> getRowMsg() {
        return rowMsg;
    }
}
