/*
 * Open API endpoint that takes a JSON array string from reqModel.getData(), wraps it as {"data":
 * [...]} and forwards it to the save API for yrpg_voucherdatamap through OpenApiSdkUtil.invoke.
 * For each saved item it builds a map holding the item's id, its yrpg_key, its success flag and a
 * message, then returns the list together with success and failure counts. The method always
 * returns CustomApiResult.success; a failure shows only in the success and message entries of the
 * payload.
 */
package yrpg.fi.gl.plugin.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

@ApiController(value = "CommonBill", desc = "统一url入口")
public class VoucherDataMapApiController {
    @ApiPostMapping("VoucherDataMapApiHandler")
    public CustomApiResult<Object> VoucherDataMapApiHandler(@Valid @ApiParam("入口参数") ApiReqModel reqModel) {
        // 初始化反参Map<String,Object>
        Map<String,Object> resultsMap = new HashMap<>();
        List<Map<String,Object>> resultList = new ArrayList<>();
        // 返参
        CustomApiResult finalResult = new CustomApiResult();
        try {
            // 接收接口参数
            String reqdata = reqModel.getData();//批量参数
            // parseArray rejects input that is not a JSON array, and the exception goes to the
            // catch below.
            JSONArray dataArray = JSONObject.parseArray(reqdata);

            JSONObject saveDataJson = new JSONObject();
            saveDataJson.put("data",dataArray);

            // 调用保存接口
            OpenApiResult saveResult = OpenApiSdkUtil.invoke("/v2/yrpg/gl/yrpg_voucherdatamap/voucherdatamapSave", saveDataJson, new HashMap<>());
            // The cast expects the save call's data to be an ApiSaveResult; a different type or a
            // null result fails here or on the next line and lands in the catch.
            ApiSaveResult data = (ApiSaveResult) saveResult.getData();
            List<ApiSaveItemData> result = data.getResult();//通过saveItemData的Id 和errors字段获取返回信息
            for (ApiSaveItemData item:result){
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("busiDataId",item.getId());
                resultMap.put("mdmCode",item.getKeys().get("yrpg_key"));
                resultMap.put("success",item.isBillStatus());
                // For a failed item, the row messages of each error are joined with no separator,
                // and the list is formatted with List.toString; errors with row messages {"a","b"}
                // and {"c"} give "[ab, c]".
                if (!item.isBillStatus()){
                    List<ApiSaveRowErrorData> errors = item.getErrors();
                    List<String> curerrors = new ArrayList<>();
                    for (ApiSaveRowErrorData error:errors){
                        StringBuffer sb = new StringBuffer();
                        Set<String> rowMsg = error.getRowMsg();
                        for (String err:rowMsg){
                            sb.append(err);
                        }
                        curerrors.add(sb.toString());
                    }
                    resultMap.put("message",curerrors.toString());
                }else {
                    resultMap.put("message","该条数据成功！");
                }
                resultList.add(resultMap);
            }

            // The counts come from the save result itself, not from the loop above, and are
            // narrowed to int.
            int successCount = (int) data.getSuccessCount();
            int failCount = (int) data.getFailCount();

            resultsMap.put("mdMappings",resultList);
            // Here true means the forwarding call completed, not that every item saved; each
            // item's outcome is in mdMappings.
            resultsMap.put("success",true);
            resultsMap.put("message","本次成功"+successCount+"条，失败"+failCount+"条。");

        } catch (Exception e) {
            // On any exception, the payload holds only the exception message with the stack trace
            // array text, and success false; mdMappings is absent.
            resultsMap.put("message",e.getMessage()+Arrays.toString(e.getStackTrace()));
            resultsMap.put("success",false);
        }finally {
            // The finally block always wraps resultsMap in a success envelope, replacing the empty
            // result created above, so callers must read the inner success flag.
            finalResult = CustomApiResult.success(resultsMap);
        }
        return finalResult;
    }
}
