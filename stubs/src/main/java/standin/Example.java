package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.fi.gl.plugin.operate.PushVoucherToJDEOrSAPBeforeAuditOpPlugin;

/**
 * The example: plays the platform for one operation, the push of a submitted voucher to SAP before
 * audit. It seeds one org, one voucher from a source bill with two entries, their mapping rows and
 * one invoice, starts the SAP stand-in, runs the audit operation with the push plug-in and prints
 * what was stored.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        SapServer sap = startSap();
        try {
            DynamicObject voucher = seed();
            Operation.execute("gl_voucher", new Long[] {voucher.getLong("id")}, new PushVoucherToJDEOrSAPBeforeAuditOpPlugin());
            DynamicObject pushed = BusinessDataServiceHelper.loadSingle(voucher.getLong("id"), "gl_voucher");
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "yrpg_docvoucherno",
                    new QFilter[] {new QFilter("vouch_no", "=", pushed.getString("billno"))});
            System.out.println("凭证" + pushed.getString("billno") + " yrpg_ssm=" + pushed.getString("yrpg_ssm")
                    + " yrpg_docvoucherno=" + pushed.getString("yrpg_docvoucherno"));
            System.out.println("发票 yrpg_docvoucherno=" + invoice.getString("yrpg_docvoucherno"));
        } finally {
            sap.stop();
        }
    }

    /** Starts the SAP stand-in on a free port and points the yrpg.fi.gl.sapcontract.* settings at it. */
    public static SapServer startSap() throws IOException {
        SapServer sap = new SapServer(0, "sapuser", "sappass");
        System.setProperty("yrpg.fi.gl.sapcontract.url", sap.getUrl());
        System.setProperty("yrpg.fi.gl.sapcontract.username", encode("sapuser"));
        System.setProperty("yrpg.fi.gl.sapcontract.password", encode("sappass"));
        return sap;
    }

    /** The settings hold user names and passwords as Base64 of UTF-8 text. */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Seeds a submitted voucher V001 of org 1000 (pushed to SAP) from source bill AP001: entry 1
     * debits 6601 for cost centre CC01 and tax J1, entry 2 credits 2202 for supplier S001. It
     * seeds their mapping rows, one invoice and the bill's tasks, and gives the stored voucher.
     */
    public static DynamicObject seed() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject org = row("bos_org", "number", "1000", "name", "示例公司", "yrpg_credocksys", "1", "yrpg_companynum", "1000");
        DynamicObject user = row("bos_user", "number", "000123", "name", "张三");
        DynamicObject sourcebill = row("ap_finapbill", "billno", "AP001");
        DynamicObject costcenter = row("bos_costcenter", "number", "CC01", "yrpg_scope_of_functions", "SF01");
        DynamicObject supplier = row("bd_supplier", "number", "S001", "yrpg_jdenum", "J001");
        DynamicObject taxrate = row("bd_taxrate", "number", "J1");
        DynamicObject expense = row("bd_accountview", "number", "6601");
        DynamicObject payable = row("bd_accountview", "number", "2202");
        DynamicObject asstacttype = row("bd_asstacttype", "flexfield", "f000011", "valuetype", "1",
                "valuesource", row("bos_entityobject", "number", "bos_costcenter"));
        row("yrpg_voucherdatamap", "yrpg_key", "M1", "yrpg_number", expense, "yrpg_system", "1", "yrpg_viewenable", "1",
                "yrpg_asstacttype", asstacttype, "yrpg_asstacttypedetail", "SF01", "yrpg_number1", "6601010000", "yrpg_name1", "销售费用");
        row("yrpg_voucherdatamap", "yrpg_key", "M2", "yrpg_number", expense, "yrpg_system", "1", "yrpg_viewenable", "1",
                "yrpg_number1", "6601999999", "yrpg_name1", "其他费用");
        row("yrpg_voucherdatamap", "yrpg_key", "M3", "yrpg_number", payable, "yrpg_system", "1", "yrpg_viewenable", "1",
                "yrpg_number1", "2202000000", "yrpg_name1", "应付账款");
        row("rim_invoice", "vouch_no", "V001");
        row("task_task", "billnumber", "AP001");
        row("task_taskhistory", "billnumber", "AP001");
        DynamicObject voucher = fill(new DynamicObject("gl_voucher"), "billno", "V001", "billstatus", "B", "org", org,
                "yrpg_frontdocno", "AP001", "description", "付款", "submitter", user, "bookeddate", sdf.parse("2026-03-05"),
                "bizdate", sdf.parse("2026-03-04"), "period", row("bd_period", "number", "202603"), "yrpg_longtext", "支付货款",
                "sourcebilltype", row("bos_entityobject", "number", "ap_finapbill"), "sourcebill", sourcebill.getLong("id"),
                "yrpg_sapvouchertype", "SA", "yrpg_ssm", "0");
        DynamicObject currency = row("bd_currency", "number", "CNY");
        BigDecimal amount = new BigDecimal("100.00");
        fill(voucher.getDynamicObjectCollection("entries").addNew(), "account", expense, "currency", currency,
                "assgrp", row("gl_assist", "assvals", "{\"f000011\":" + costcenter.getLong("id") + ",\"f000018\":" + taxrate.getLong("id") + "}"),
                "yrpg_postingcode", "40", "edescription", "销售费用", "debitori", amount, "debitlocal", amount, "localrate", BigDecimal.ONE);
        fill(voucher.getDynamicObjectCollection("entries").addNew(), "account", payable, "currency", currency,
                "assgrp", row("gl_assist", "assvals", "{\"f000013\":" + supplier.getLong("id") + "}"),
                "yrpg_postingcode", "31", "edescription", "应付账款", "creditori", amount, "creditlocal", amount, "localrate", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {voucher});
        return voucher;
    }

    /** A new stored row of an entity with the given property names and values. */
    public static DynamicObject row(String entityName, Object... properties) {
        DynamicObject row = fill(new DynamicObject(entityName), properties);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    public static DynamicObject fill(DynamicObject object, Object... properties) {
        for (int i = 0; i < properties.length; i += 2) {
            object.set((String) properties[i], properties[i + 1]);
        }
        return object;
    }
}
