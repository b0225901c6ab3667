/*
 * Seeds three JDE-bound vouchers with status 1, writes JDE rows for their entries with a post
 * flag, message text and external number, runs GetVoucherStatusFromJDETask once and checks what it
 * wrote to the vouchers and the invoice.
 */
package yrpg.fi.gl.plugin.other.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.fi.gl.Fixtures.one;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.Example;
import yrpg.fi.gl.Fixtures;

class GetVoucherStatusFromJDETaskTest {
    @Test
    void mapsJdePostStatusOntoVouchers() throws Exception {
        DataStore.clear();
        // The org's credocksys of 2 is what puts these vouchers in the JDE task's scope.
        DynamicObject org = Example.row("bos_org", "number", "2000", "yrpg_credocksys", "2");
        for (String billno : new String[] {"JA", "JB", "JC"}) {
            Example.row("gl_voucher", "billno", billno, "org", org, "yrpg_ssm", "1");
        }
        Example.row("rim_invoice", "vouch_no", "JA");
        // The JDE connection closes before the task runs, so the task reads through its own
        // connection, built from the settings Fixtures.jdeTable set.
        try (Connection jde = Fixtures.jdeTable();
                PreparedStatement insert = jde.prepareStatement("insert into jde_voucher (FYDL09, FYPOST, FYDSCA, FYICU) values (?, ?, ?, ?)")) {
            // JA has only post flag 3, JB only flag 2 with two non-blank messages, and JC a single
            // flag 0.
            Object[][] rows = {{"JA-1", "3", "", "JDE9001"}, {"JA-2", "3", "", "JDE9001"}, {"JB-1", "2", "科目无效 ", ""},
                    {"JB-2", "2", "", ""}, {"JB-3", "2", "期间已关闭", ""}, {"JC-1", "0", "", ""}};
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setString(i + 1, (String) row[i]);
                }
                insert.executeUpdate();
            }
        }

        new GetVoucherStatusFromJDETask().execute(RequestContext.get(), new HashMap<>());

        // All of JA's rows have flag 3, so JA gets status 4 and the external number JDE9001, which
        // is also copied to its invoice along with org 2000.
        assertEquals("4", one("gl_voucher", "billno", "JA").getString("yrpg_ssm"));
        assertEquals("JDE9001", one("gl_voucher", "billno", "JA").getString("yrpg_docvoucherno"));
        DynamicObject invoice = one("rim_invoice", "vouch_no", "JA");
        assertEquals("JDE9001", invoice.getString("yrpg_docvoucherno"));
        assertEquals("2000", invoice.getDynamicObject("yrpg_voucherorg").getString("number"));
        assertEquals("6", one("gl_voucher", "billno", "JB").getString("yrpg_ssm"));
        // JB gets status 6. Its reason lists only entries with a message, trimmed, each as 分录, the
        // sequence, a colon, the text and a semicolon.
        assertEquals("分录1:科目无效;分录3:期间已关闭;", one("gl_voucher", "billno", "JB").getString("yrpg_reasonfs"));
        // JC's flag 0 leaves the voucher at status 1.
        assertEquals("1", one("gl_voucher", "billno", "JC").getString("yrpg_ssm"));
    }
}
