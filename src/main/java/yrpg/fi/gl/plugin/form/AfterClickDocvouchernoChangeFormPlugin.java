/*
 * When the operation "yrpg_docvouchernochange" runs on a voucher form, checks the voucher's
 * yrpg_ssm status. It then opens the "yrpg_othersysvoucherview" dialog with the voucher id under
 * "ids". When the dialog closes with return data, the plugin reloads the cached model, redraws the
 * view and runs "refresh".
 */
package yrpg.fi.gl.plugin.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class AfterClickDocvouchernoChangeFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("yrpg_docvouchernochange".equals(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObject bill = this.getModel().getDataEntity();
            String ssm = bill.getString("yrpg_ssm");
            // Only status "3" or "4" continues. A null or blank status fails both equals checks
            // and throws.
            if (!"3".equals(ssm) && !"4".equals(ssm)) {
                throw new KDBizException("未生成SAP/JDE凭证,无法修改");
            }
            FormShowParameter showForm = new FormShowParameter();
            showForm.setFormId("yrpg_othersysvoucherview");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            List<Long> billids = new ArrayList<>();
            // The single id is wrapped in a list so the dialog can read "ids" as a List<Long>, the
            // same shape the multi-select flow sends.
            billids.add(getModel().getDataEntity().getLong("id"));
            // The action id must equal the string tested in closedCallBack, or the refresh never
            // runs.
            showForm.setCloseCallBack(new CloseCallBack(this,"othersysvoucherviewcallback"));
            Map<String,Object> params = new HashMap<>();
            params.put("ids",billids);
            showForm.setCustomParams(params);
            this.getView().showForm(showForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only a non-null return triggers the reload, such as the empty map the confirm plugin
        // sends back.
        if (closedCallBackEvent.getReturnData()!=null){
            if ("othersysvoucherviewcallback".equals(closedCallBackEvent.getActionId())) {
                getModel().updateCache();
                getView().updateView();
                this.getView().invokeOperation("refresh");
            }
        }
    }


}
