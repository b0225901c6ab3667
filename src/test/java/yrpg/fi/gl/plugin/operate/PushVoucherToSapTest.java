/*
 * Pushes seeded vouchers to a local SAP server through Fixtures.push. Each test then checks the
 * stored voucher, the invoices, the SAP request saved in openapi_log_data and the task rows that
 * refer to the source bill. One server is started for the whole class and stopped at the end, and
 * the store is cleared before each test so one() finds only that test's log and task rows.
 */
package yrpg.fi.gl.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.gl.Fixtures.one;
import static yrpg.fi.gl.Fixtures.push;
import static yrpg.fi.gl.Fixtures.stored;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.Example;
import standin.SapServer;
import yrpg.fi.gl.Fixtures;

class PushVoucherToSapTest {
    private static SapServer sap;

    @BeforeAll
    static void startSap() throws Exception {
        sap = Example.startSap();
    }

    @AfterAll
    static void stopSap() {
        sap.stop();
    }

    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    @Test
    void sapAcceptsVoucher() throws Exception {
        DynamicObject pushed = push(Example.seed());

        // Status 3 follows an accepted push, and the number SAP returned is copied to the voucher
        // and to its invoice, together with org 1000.
        assertEquals("3", pushed.getString("yrpg_ssm"));
        String belnr = pushed.getString("yrpg_docvoucherno");
        assertFalse(belnr.isEmpty());
        assertEquals(belnr, one("rim_invoice", "vouch_no", "V001").getString("yrpg_docvoucherno"));
        assertEquals("1000", one("rim_invoice", "vouch_no", "V001").getDynamicObject("yrpg_voucherorg").getString("number"));
        // The request is read back from the log. The header carries the user as UNAME and the
        // period's month as two digits in MONAT, 03 for March.
        JSONObject request = JSONObject.parseObject(one("openapi_log_data", "thirdappname", "SAP").getString("request"));
        assertEquals("123", request.getJSONObject("I_HEAD").getString("UNAME"));
        assertEquals("03", request.getJSONObject("I_HEAD").getString("MONAT"));
        JSONArray items = request.getJSONObject("IT_ITEM").getJSONArray("item");
        assertEquals("6601010000", items.getJSONObject(0).getString("HKONT"));
        assertEquals("CC01", items.getJSONObject(0).getString("KOSTL"));
        // The second item carries a supplier in LIFNR instead of a general-ledger account.
        assertEquals(null, items.getJSONObject(1).get("HKONT"));
        assertEquals("S001", items.getJSONObject(1).getString("LIFNR"));
        // WRBTR is signed by direction, so the debit and credit items of 100 add up to zero.
        assertEquals(0, items.getJSONObject(0).getBigDecimal("WRBTR").add(items.getJSONObject(1).getBigDecimal("WRBTR")).signum());
        // Both the live task and its history get the voucher number prefixed to the status text
        // and to the SAP number, each ending in a semicolon.
        for (String taskEntity : new String[] {"task_task", "task_taskhistory"}) {
            DynamicObject task = one(taskEntity, "billnumber", "AP001");
            assertEquals("V001:已生成SAP凭证;", task.getString("yrpg_ssm"));
            assertEquals("V001:" + belnr + ";", task.getString("yrpg_docvoucherno"));
        }
    }

    @Test
    void bankEntriesSendOwnReasonCodeAndRoundedRate() throws Exception {
        assertEquals("3", push(Fixtures.bankVoucher()).getString("yrpg_ssm"));
        JSONArray items = JSONObject.parseObject(one("openapi_log_data", "thirdappname", "SAP").getString("request"))
                .getJSONObject("IT_ITEM").getJSONArray("item");
        // RSTGR comes from each entry's own cash-flow item, and KURSF holds the rate rounded to
        // five decimals, the same as in the preview.
        assertEquals("C01", items.getJSONObject(0).getString("RSTGR"));
        assertEquals("C02", items.getJSONObject(1).getString("RSTGR"));
        assertEquals(new BigDecimal("7.12346"), items.getJSONObject(0).getBigDecimal("KURSF"));
    }

    @Test
    void sapRejectsUnbalancedVoucher() throws Exception {
        DynamicObject voucher = Example.seed();
        // A credit of 90 against a debit of 100 makes SAP reject the voucher as unbalanced.
        voucher.getDynamicObjectCollection("entries").get(1).set("creditori", new BigDecimal("90.00"));
        SaveServiceHelper.update(voucher);

        KDBizException e = assertThrows(KDBizException.class, () -> push(voucher));
        assertTrue(e.getMessage().startsWith("凭证V001生成SAP凭证失败，失败原因:借贷不平衡"), e.getMessage());
        DynamicObject stored = stored(voucher);
        // After a rejection the voucher is saved with status 5 and the reason, the log is marked
        // false, and the task text records the failure.
        assertEquals("5", stored.getString("yrpg_ssm"));
        assertTrue(stored.getString("yrpg_reasonfs").contains("借贷不平衡"));
        assertEquals("false", one("openapi_log_data", "thirdappname", "SAP").getString("status"));
        assertEquals("V001:生成SAP凭证失败;", one("task_task", "billnumber", "AP001").getString("yrpg_ssm"));
    }

    @Test
    void voucherNotSubmittedStops() throws Exception {
        DynamicObject voucher = Example.seed();
        // Bill status A fails before anything is sent. The message is still saved on the voucher,
        // and the status stays 0.
        voucher.set("billstatus", "A");
        SaveServiceHelper.update(voucher);

        KDBizException e = assertThrows(KDBizException.class, () -> push(voucher));
        assertEquals("凭证V001不是已提交状态，无法推送", e.getMessage());
        assertEquals("凭证V001不是已提交状态，无法推送", stored(voucher).getString("yrpg_reasonfs"));
        assertEquals("0", stored(voucher).getString("yrpg_ssm"));
    }
}
