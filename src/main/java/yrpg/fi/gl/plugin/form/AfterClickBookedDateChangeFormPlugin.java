/*
 * After the list operation "yrpg_bookeddatechange" finishes, gathers the distinct primary keys of
 * the rows selected in the "billlistap" list. It then opens the "yrpg_passdateview" form as a
 * modal dialog with those keys under the custom parameter "ids". The dialog's confirm plugin reads
 * that parameter.
 */
package yrpg.fi.gl.plugin.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.sdk.plugin.Plugin;

public class AfterClickBookedDateChangeFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("yrpg_bookeddatechange".equals(afterDoOperationEventArgs.getOperateKey())) {
            FormShowParameter showForm = new FormShowParameter();
            showForm.setFormId("yrpg_passdateview");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> billids = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                // The contains check skips duplicate keys, since a bill can appear in several
                // selected rows. Each key is cast to Long, so a primary key of any other type
                // throws ClassCastException.
                if (!billids.contains((Long) selectedRow.getPrimaryKeyValue())) {
                    billids.add((Long) selectedRow.getPrimaryKeyValue());
                }
            }
            Map<String,Object> params = new HashMap<>();
            params.put("ids",billids);
            showForm.setCustomParams(params);
            // No close callback is set, so this list is not refreshed when the dialog closes.
            this.getView().showForm(showForm);
        }
    }
}
