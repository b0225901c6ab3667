/*
 * Runs ReturnRimInvoiceAfterClickOpPlugin on voucher ids through Operation.execute and checks the
 * invoices whose vouch_no equals the voucher's bill number. Those invoices receive the voucher's
 * external number and org, depending on the voucher's status. The store is cleared before each
 * test.
 */
package yrpg.fi.gl.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.Example;
import standin.Operation;

class ReturnRimInvoiceAfterClickOpPluginTest {
    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    private static void run(DynamicObject voucher) {
        Operation.execute("gl_voucher", new Long[] {voucher.getLong("id")}, new ReturnRimInvoiceAfterClickOpPlugin());
    }

    private static DynamicObject[] invoices(String billno) {
        return BusinessDataServiceHelper.load("rim_invoice", "id", new QFilter[] {new QFilter("vouch_no", "=", billno)});
    }

    @Test
    void writesVoucherNumberAndOrgToInvoices() {
        DynamicObject org = Example.row("bos_org", "number", "1000");
        Example.row("rim_invoice", "vouch_no", "V1");
        Example.row("rim_invoice", "vouch_no", "V1");
        Example.row("rim_invoice", "vouch_no", "V2");
        // V1, with status 3, fills both of its invoices with its number and org.
        run(Example.row("gl_voucher", "billno", "V1", "org", org, "yrpg_ssm", "3", "yrpg_docvoucherno", "5100000001"));
        // V2, with status 5, leaves its invoice's number empty.
        run(Example.row("gl_voucher", "billno", "V2", "org", org, "yrpg_ssm", "5", "yrpg_docvoucherno", "X"));

        DynamicObject[] written = invoices("V1");
        assertEquals(2, written.length);
        for (DynamicObject invoice : written) {
            assertEquals("5100000001", invoice.getString("yrpg_docvoucherno"));
            assertEquals("1000", invoice.getDynamicObject("yrpg_voucherorg").getString("number"));
        }
        assertEquals("", invoices("V2")[0].getString("yrpg_docvoucherno"));
    }

    @Test
    void stopsOnVoucherWithoutOrg() {
        DynamicObject voucher = Example.row("gl_voucher", "billno", "V3", "yrpg_ssm", "4");
        // A voucher with no org stops with a message that names its bill number.
        KDBizException e = assertThrows(KDBizException.class, () -> run(voucher));
        assertEquals("凭证V3核算组织未填写", e.getMessage());
    }
}
