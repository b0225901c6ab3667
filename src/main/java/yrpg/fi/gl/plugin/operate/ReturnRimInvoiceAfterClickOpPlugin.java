/*
 * Runs after the operation's transaction: for each voucher whose yrpg_ssm is "3" or "4", it copies
 * the voucher's yrpg_docvoucherno and org onto every rim_invoice whose vouch_no equals the
 * voucher's billno, then saves those invoices. onPreparePropertys lists every field the later
 * method reads, so the data entities arrive with them loaded. A voucher with no org throws, which
 * ends the loop, so vouchers later in the array are not processed.
 */
package yrpg.fi.gl.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 凭证操作后，将凭证的外部凭证号与核算组织回写到关联的发票
 */
public class ReturnRimInvoiceAfterClickOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is loaded onto the entities passed to
        // afterExecuteOperationTransaction; removing one would leave the matching read below
        // without that field loaded.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("yrpg_ssm");
        e.getFieldKeys().add("yrpg_docvoucherno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            String ssm = bill.getString("yrpg_ssm");
            // Any other yrpg_ssm value, including null, skips the voucher; calling equals on the
            // literal avoids a null check.
            if ("3".equals(ssm)||"4".equals(ssm)){
                String docvoucherno = bill.getString("yrpg_docvoucherno");
                DynamicObject org = bill.getDynamicObject("org");
                if (org == null){
                    throw new KDBizException("凭证"+billno+"核算组织未填写");
                }
                // This is an exact match on billno, unlike the prefix match that the status task
                // runs against the external view.
                QFilter vouchnoFilter = new QFilter("vouch_no", "=", billno);
                QFilter[] riminvoicefilters = new QFilter[] {vouchnoFilter};
                DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice", "id,vouch_no,yrpg_docvoucherno,yrpg_voucherorg", riminvoicefilters);
                // A voucher with no linked invoice changes nothing; one update call saves all of
                // its invoices together.
                if (riminvoices.length > 0) {
                    for (DynamicObject riminvoice : riminvoices) {
                        riminvoice.set("yrpg_docvoucherno", docvoucherno);
                        riminvoice.set("yrpg_voucherorg", org);
                    }
                    SaveServiceHelper.update(riminvoices);
                }
            }
        }
    }
}
