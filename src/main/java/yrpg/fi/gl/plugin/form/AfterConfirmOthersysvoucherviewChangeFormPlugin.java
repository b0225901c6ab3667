/*
 * On the "confirm" operation, takes the new external voucher number typed into the dialog and
 * writes it to each gl_voucher passed under "ids". It appends an audit line to each voucher's
 * yrpg_vouchamsg naming the current user, the time, and the old and new numbers. It then copies
 * the new number to the rim_invoice records whose vouch_no equals the first voucher's billno.
 * Finally it returns an empty map to the parent, which triggers the parent's refresh callback.
 */
package yrpg.fi.gl.plugin.form;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class AfterConfirmOthersysvoucherviewChangeFormPlugin extends AbstractFormPlugin implements Plugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // The timestamp pattern is used only in the audit text.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if ("confirm".equals(formOperate.getOperateKey())) {
            DynamicObject bill = this.getModel().getDataEntity();
            String othersysvoucher = bill.getString("yrpg_docvoucherno");
            if (StringUtils.isEmpty(othersysvoucher)) {
                throw new KDBizException("对接凭证号未填写");
            }
            Long userId = RequestContext.get().getCurrUserId();
            // The user record is loaded only for its "name" in the audit line.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId,"bos_user");
            Map<String,Object> params = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
            List<Long> billids = (List<Long>) params.get("ids");
            QFilter idFilter = new QFilter("id","in",billids);
            QFilter[] voucherFilters = {idFilter};
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher","id,billno,yrpg_vouchamsg,yrpg_docvoucherno",voucherFilters);
            for (DynamicObject voucher:vouchers){
                String vouchamsg = voucher.getString("yrpg_vouchamsg");
                String docvoucherno = voucher.getString("yrpg_docvoucherno");
                // Replacing an empty log with "" stops string concatenation from starting the log
                // with "null".
                if (StringUtils.isEmpty(vouchamsg)){
                    vouchamsg = "";
                }
                voucher.set("yrpg_docvoucherno",othersysvoucher);
                // The old number is read before being overwritten, so the entry shows old and new
                // values. A voucher that had no number shows "null" as the old value.
                voucher.set("yrpg_vouchamsg",vouchamsg+user.getString("name")+"于"+sdf.format(new Date())+"将对接凭证号"+docvoucherno+"改为"+othersysvoucher+";");

            }
            SaveServiceHelper.update(vouchers);
            // Only the first voucher's billno selects the invoices. The docvoucherno flow sends
            // exactly one id.
            DynamicObject voucher = vouchers[0];
            QFilter vouchnoFilter = new QFilter("vouch_no","=",voucher.getString("billno"));
            QFilter[] riminvoicefilters = {vouchnoFilter};
            DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice","id,vouch_no,yrpg_docvoucherno,yrpg_voucherorg",riminvoicefilters);
            if (riminvoices.length>0){
                for (DynamicObject riminvoice : riminvoices) {
                    riminvoice.set("yrpg_docvoucherno",othersysvoucher);
                }
                SaveServiceHelper.update(riminvoices);
            }
            Map<String,String> hashMap = new HashMap<>();
            // The map is empty, but because it is non-null the parent's closedCallBack reloads and
            // refreshes the view.
            this.getView().returnDataToParent(hashMap);
        }
    }


}
