package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's outcome of the save API: one item per row and the counts. */
public class ApiSaveResult {
    private final List<ApiSaveItemData> result = new ArrayList<>();

    public List<ApiSaveItemData> getResult() {
        return result;
    }

    public int getSuccessCount() {
        int count = 0;
        for (ApiSaveItemData item : result) {
            count += item.isBillStatus() ? 1 : 0;
        }
        return count;
    }

    public int getFailCount() {
        return result.size() - getSuccessCount();
    }
}
