package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import standin.DataStore;

/** Stand-in for the platform's voucher helper: the vouchers generated from a source bill. */
public class VoucherUtil {
    public static List<Long> getVouncheridByBillid(Long billid) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject voucher : DataStore.find("gl_voucher", new QFilter("sourcebill", "=", billid))) {
            ids.add(voucher.getLong("id"));
        }
        return ids;
    }
}
