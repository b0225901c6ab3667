/*
 * On the "confirm" operation, reads the new booked date from the dialog and loads the gl_voucher
 * records whose ids arrived under "ids". It validates each record and collects every failure into
 * one message. It then finds the bd_period whose number is the date's year and month. Only after
 * all checks pass does it set the booked date and period on every voucher and save them together.
 */
package yrpg.fi.gl.plugin.form;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

public class AfterConfirmBookedDateChangeFormPlugin extends AbstractFormPlugin implements Plugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Formats the booked date as year plus two-digit month, so a March date yields a six-digit
        // string ending in "03". This string is the period number looked up later.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMM");
        if ("confirm".equals(formOperate.getOperateKey())) {
            DynamicObject bill = this.getModel().getDataEntity();
            Date bookeddate = bill.getDate("yrpg_bookeddate");
            if (bookeddate==null) {
                throw new KDBizException("记账日期未填写");
            }
            String bookeddateno = sdf.format(bookeddate);
            Map<String,Object> params = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
            // Expects the List<Long> placed under "ids" by the opening plugin.
            List<Long> billids = (List<Long>) params.get("ids");
            QFilter idFilter = new QFilter("id","in",billids);
            QFilter[] voucherFilters = {idFilter};
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher","id,billno,bookeddate,bizdate,yrpg_ssm,period",voucherFilters);
            // Messages are appended rather than thrown one at a time, so a single error lists
            // every blocked voucher. One voucher can add up to three messages.
            String checkStr = "";
            for (DynamicObject voucher:vouchers){
                String billno = voucher.getString("billno");
                Date bizdate = voucher.getDate("bizdate");
                String ssm = voucher.getString("yrpg_ssm");
                // Status "1" means third-party voucher generation is in progress. Status "3" or
                // "4" means a third-party voucher already exists. Either blocks the change.
                if (ssm!=null&&"1".equals(ssm)){
                    checkStr += "凭证"+billno+"正在生成第三方凭证无法修改记账日期;";
                }
                if (ssm!=null&&("3".equals(ssm)||"4".equals(ssm))){
                    checkStr += "凭证"+billno+"已生成第三方凭证无法修改记账日期;";
                }
                // Only a booked date strictly earlier than the business date is rejected. An equal
                // date passes.
                if (bookeddate.compareTo(bizdate)<0){
                    checkStr += "要修改的记账日期早于凭证"+billno+"的业务日期;";
                }
            }
            if (!StringUtils.isEmpty(checkStr)){
                throw new KDBizException(checkStr);
            }
            DynamicObject periodbill = null;
            // Periods are matched on number alone, with no filter on period type. If several
            // match, the first loaded record is used.
            QFilter numberFilter = new QFilter("number","=",bookeddateno);
            QFilter[] periodfilters = {numberFilter};
            DynamicObject[] periodbills = BusinessDataServiceHelper.load("bd_period","id,periodtype,number,name,periodyear,periodquarter,periodnumber",periodfilters);
            if (periodbills.length>0) {
                periodbill = periodbills [0];
            }
            if (periodbill==null){
                throw new KDBizException("修改后会计期间不存在,请先维护会计期间");
            }
            // This loop is reached only when validation and the period lookup both succeed, so a
            // failure leaves every voucher unchanged.
            for (DynamicObject voucher:vouchers){
                voucher.set("bookeddate",bookeddate);
                voucher.set("period",periodbill);
            }
            SaveServiceHelper.update(vouchers);
        }
    }
}
