package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Stand-in for the platform's OpenAPI client, serving the save API of the entity named by the
 * path's second-to-last segment. Each element of body "data" becomes a row, nested objects
 * referenced objects; a row with the yrpg_key of a stored row updates it, one without yrpg_key
 * fails.
 */
public class OpenApiSdkUtil {
    /**
     * Here the path only supplies the entity name and headers is never read, whereas the
     * platform's client sends the call to the API the path names.
     */
    public static OpenApiResult invoke(String path, Map<String, Object> body, Map<String, Object> headers) {
        String[] segments = path.split("/");
        String entityName = segments[segments.length - 2];
        ApiSaveResult saveResult = new ApiSaveResult();
        JSONArray rows = (JSONArray) body.get("data");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String key = row.getString("yrpg_key");
            if (StringUtils.isEmpty(key)) {
                ApiSaveRowErrorData error = new ApiSaveRowErrorData(Collections.singleton("第" + (i + 1) + "行yrpg_key不能为空"));
                saveResult.getResult().add(new ApiSaveItemData(null, new HashMap<>(), false, Collections.singletonList(error)));
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[] {new QFilter("yrpg_key", "=", key)});
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(entityName);
            }
            fill(bill, row);
            SaveServiceHelper.save(new DynamicObject[] {bill});
            Map<String, Object> keys = new HashMap<>();
            keys.put("yrpg_key", key);
            saveResult.getResult().add(new ApiSaveItemData(bill.getLong("id"), keys, true, new ArrayList<>()));
        }
        return new OpenApiResult(saveResult);
    }

    private static void fill(DynamicObject object, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                DynamicObject referenced = new DynamicObject(null);
                fill(referenced, (JSONObject) value);
                value = referenced;
            }
            object.set(entry.getKey(), value);
        }
    }
}
