/*
 * Drives the voucher form plug-ins through View the way a user would: it opens a bill or list,
 * clicks an item or invokes an operation, fills the dialog that appears, and confirms it. Each
 * test then checks the shown view's data entity, the stored rows or the KDBizException message.
 * Plug-in classes are bound to their form ids once for the class, and the store is cleared before
 * each test so one() and stored() only see the rows that test made. The vouchers come from
 * Example.seed or from the Fixtures builders.
 */
package yrpg.fi.gl.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.gl.Fixtures.one;
import static yrpg.fi.gl.Fixtures.stored;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.Example;
import standin.View;
import yrpg.fi.gl.Fixtures;

class VoucherFormPluginsTest {
    /**
     * SimpleDateFormat is not thread-safe, but JUnit builds a new test instance per method by
     * default, so each test gets its own formatter.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeAll
    static void bindPlugins() {
        // Bindings have to be in place before any View opens, or the click and operation handlers
        // never run; gl_voucher carries two plug-ins.
        View.bind("gl_voucher", AfterClickVoucherViewFormPlugin.class);
        View.bind("gl_voucher", AfterClickDocvouchernoChangeFormPlugin.class);
        View.bind("gl_voucher_list", AfterClickBookedDateChangeFormPlugin.class);
        View.bind("yrpg_voucherview", AfterOpenVoucherViewFormPlugin.class);
        View.bind("yrpg_passdateview", AfterConfirmBookedDateChangeFormPlugin.class);
        View.bind("yrpg_othersysvoucherview", AfterConfirmOthersysvoucherviewChangeFormPlugin.class);
    }

    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    /**
     * Opens the saved voucher, clicks tbsave and returns the data entity of the view that the
     * click shows, which is the filled-in preview.
     */
    private static DynamicObject preview(DynamicObject voucher) {
        View form = View.openBill("gl_voucher", voucher.getLong("id"));
        form.clickItem("tbsave", "yrpg_voucherview");
        return form.getShownView().getModel().getDataEntity();
    }

    @Test
    void previewsSapVoucher() throws Exception {
        // The seeded voucher has one debit and one credit entry of 100, so the preview shows
        // direction 借 first and 贷 second.
        DynamicObject preview = preview(Example.seed());

        assertEquals("SAP", preview.getString("yrpg_sys"));
        assertEquals("SA", preview.getString("yrpg_type"));
        assertEquals(sdf.parse("2026-03-04"), preview.getDate("yrpg_bizdate"));
        assertEquals(sdf.parse("2026-03-05"), preview.getDate("yrpg_gzdate"));
        assertEquals("202603", preview.getString("yrpg_kjqj"));
        assertEquals("AP001", preview.getString("yrpg_botbillno"));
        assertEquals("张三", preview.getString("yrpg_creator"));
        DynamicObjectCollection entries = preview.getDynamicObjectCollection("yrpg_entryentity");
        assertEquals(2, entries.size());
        assertEquals("借", entries.get(0).getString("yrpg_kmfx"));
        assertEquals("6601010000", entries.get(0).getString("yrpg_sapkm"));
        assertEquals("销售费用", entries.get(0).getString("yrpg_sapkmmc"));
        assertEquals("CC01", entries.get(0).getString("yrpg_cbzx"));
        assertEquals("贷", entries.get(1).getString("yrpg_kmfx"));
        assertEquals("2202000000", entries.get(1).getString("yrpg_sapkm"));
        // The amount is compared with compareTo because BigDecimal.equals also compares scale, so
        // 100 and 100.00 would not be equal.
        assertEquals(0, new BigDecimal("100").compareTo(entries.get(1).getBigDecimal("yrpg_amount")));
    }

    @Test
    void previewShowsOwnReasonCodeAndRoundedRate() throws Exception {
        // In the bank voucher each entry has its own cash-flow item and a rate of 7.1234567.
        DynamicObjectCollection entries = preview(Fixtures.bankVoucher()).getDynamicObjectCollection("yrpg_entryentity");

        assertEquals("C01", entries.get(0).getString("yrpg_yydm"));
        assertEquals("C02", entries.get(1).getString("yrpg_yydm"));
        // Here equals is used on purpose, so the scale is checked too: 7.1234567 rounded to five
        // decimals gives 7.12346, since the dropped 67 rounds up.
        assertEquals(new BigDecimal("7.12346"), entries.get(0).getBigDecimal("yrpg_hl"));
    }

    @Test
    void previewsJdeVoucher() throws Exception {
        // The first entry matches the mapping row for cost centre CC01 and company 1000. The
        // second entry only matches the row whose company is a blank, so its cost type comes out
        // empty.
        DynamicObject preview = preview(Fixtures.jdeVoucher());

        assertEquals("JDE", preview.getString("yrpg_sys"));
        DynamicObjectCollection entries = preview.getDynamicObjectCollection("yrpg_entryentity");
        assertEquals(2, entries.size());
        assertEquals("6601", entries.get(0).getString("yrpg_kmdm"));
        assertEquals("A01", entries.get(0).getString("yrpg_fyys"));
        assertEquals("管理费用", entries.get(0).getString("yrpg_kmmc"));
        assertEquals("B", entries.get(0).getString("yrpg_cblx"));
        assertEquals("CC01", entries.get(0).getString("yrpg_cbdx"));
        assertEquals(0, new BigDecimal("100").compareTo(entries.get(0).getBigDecimal("yrpg_jf")));
        assertEquals("2202", entries.get(1).getString("yrpg_kmdm"));
        assertEquals("", entries.get(1).getString("yrpg_cblx"));
        assertEquals(0, new BigDecimal("100").compareTo(entries.get(1).getBigDecimal("yrpg_df")));
    }

    @Test
    void previewStopsWithoutHeaderText() throws Exception {
        DynamicObject voucher = Example.seed();
        // Clears only the header text, so the first failure is about that text.
        voucher.set("yrpg_longtext", "");
        SaveServiceHelper.update(voucher);

        KDBizException e = assertThrows(KDBizException.class, () -> preview(voucher));
        assertEquals("凭证V001凭证抬头文本未填写", e.getMessage());

        // With both the header text and the submitter missing, the submitter message is the one
        // raised, so the submitter is checked before the header text.
        voucher.set("submitter", null);
        SaveServiceHelper.update(voucher);
        e = assertThrows(KDBizException.class, () -> preview(voucher));
        assertEquals("凭证V001提交人未填写", e.getMessage());
    }

    /**
     * Selects the vouchers in the list's billlistap grid, invokes the booked-date change and fills
     * the dialog's date. Confirming is left to the caller, so a test can expect either success or
     * an exception.
     */
    private static View passDateView(Date bookeddate, DynamicObject... vouchers) {
        View list = View.openList("gl_voucher_list");
        for (DynamicObject voucher : vouchers) {
            ((BillList) list.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(voucher.getLong("id")));
        }
        list.invokeOperation("yrpg_bookeddatechange");
        View dialog = list.getShownView();
        dialog.getModel().getDataEntity().set("yrpg_bookeddate", bookeddate);
        return dialog;
    }

    @Test
    void changesBookedDateAndPeriod() throws Exception {
        Date bookeddate = sdf.parse("2026-04-10");
        // The second voucher's business date equals the new booked date, which shows that an equal
        // date is allowed. Status codes 0 and 5 both let the change through.
        DynamicObject first = Example.row("gl_voucher", "billno", "B1", "bizdate", sdf.parse("2026-04-01"), "yrpg_ssm", "0");
        DynamicObject second = Example.row("gl_voucher", "billno", "B2", "bizdate", bookeddate, "yrpg_ssm", "5");
        // Period 202603 also exists, so the check that both vouchers get 202604 proves the period
        // is chosen from the booked date's month.
        Example.row("bd_period", "number", "202603");
        Example.row("bd_period", "number", "202604");

        passDateView(bookeddate, first, second).invokeOperation("confirm");

        for (DynamicObject voucher : new DynamicObject[] {first, second}) {
            assertEquals(bookeddate, stored(voucher).getDate("bookeddate"));
            assertEquals("202604", stored(voucher).getDynamicObject("period").getString("number"));
        }
    }

    @Test
    void bookedDateChangeNamesEveryBlockedVoucher() throws Exception {
        DynamicObject pushed = Example.row("gl_voucher", "billno", "B1", "bizdate", sdf.parse("2026-04-01"), "yrpg_ssm", "3");
        DynamicObject later = Example.row("gl_voucher", "billno", "B2", "bizdate", sdf.parse("2026-04-20"), "yrpg_ssm", "0");
        Example.row("bd_period", "number", "202604");

        View dialog = passDateView(sdf.parse("2026-04-10"), pushed, later);
        KDBizException e = assertThrows(KDBizException.class, () -> dialog.invokeOperation("confirm"));
        // Every blocked voucher adds its own message ending in a semicolon, in selection order:
        // status 3 blocks B1, and a business date later than the booked date blocks B2.
        assertEquals("凭证B1已生成第三方凭证无法修改记账日期;要修改的记账日期早于凭证B2的业务日期;", e.getMessage());
        // When any selected voucher fails, none of them is saved.
        assertNull(stored(pushed).getDate("bookeddate"));
        assertNull(stored(later).getDate("bookeddate"));

        // A missing date is reported on its own, with no per-voucher checks.
        View empty = passDateView(null, later);
        assertEquals("记账日期未填写", assertThrows(KDBizException.class, () -> empty.invokeOperation("confirm")).getMessage());
    }

    @Test
    void changesExternalVoucherNumber() {
        // The current user's name is what goes into the change note written on the voucher.
        RequestContext.get().setCurrUserId(Example.row("bos_user", "number", "000456", "name", "李四").getLong("id"));
        DynamicObject voucher = Example.row("gl_voucher", "billno", "V7", "yrpg_ssm", "4", "yrpg_docvoucherno", "JDE9001");
        // This invoice refers to the voucher by its bill number, so the new external number must
        // reach it as well.
        Example.row("rim_invoice", "vouch_no", "V7");
        View form = View.openBill("gl_voucher", voucher.getLong("id"));

        form.invokeOperation("yrpg_docvouchernochange");
        View dialog = form.getShownView();
        dialog.getModel().getDataEntity().set("yrpg_docvoucherno", "JDE9002");
        dialog.invokeOperation("confirm");
        dialog.close();

        assertEquals("JDE9002", form.getModel().getDataEntity().getString("yrpg_docvoucherno"));
        // The note has the form user name, yyyy-MM-dd HH:mm:ss timestamp, old number, new number,
        // and ends with a semicolon, so later changes can be appended to it.
        assertTrue(stored(voucher).getString("yrpg_vouchamsg").matches("李四于\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}将对接凭证号JDE9001改为JDE9002;"));
        assertEquals("JDE9002", one("rim_invoice", "vouch_no", "V7").getString("yrpg_docvoucherno"));
    }

    @Test
    void externalVoucherNumberChangeStops() {
        View unpushed = View.openBill("gl_voucher", Example.row("gl_voucher", "billno", "V8", "yrpg_ssm", "0").getLong("id"));
        // With status 0 the operation fails before any dialog opens; with status 3 the dialog
        // opens and only an empty number fails, at confirm.
        KDBizException e = assertThrows(KDBizException.class, () -> unpushed.invokeOperation("yrpg_docvouchernochange"));
        assertEquals("未生成SAP/JDE凭证,无法修改", e.getMessage());

        View form = View.openBill("gl_voucher", Example.row("gl_voucher", "billno", "V9", "yrpg_ssm", "3").getLong("id"));
        form.invokeOperation("yrpg_docvouchernochange");
        e = assertThrows(KDBizException.class, () -> form.getShownView().invokeOperation("confirm"));
        assertEquals("对接凭证号未填写", e.getMessage());
    }
}
