/*
 * Pushes JDE-bound vouchers through Fixtures.push and reads the rows written to the jde_voucher
 * table over a separate JDBC connection. Before each test the store is cleared and
 * Fixtures.jdeTable rebuilds the table and points the JDE settings at it. That connection is
 * closed after each test. Rows are found by FYDL09, which holds the voucher number, a dash and the
 * entry's sequence.
 */
package yrpg.fi.gl.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.fi.gl.Fixtures.push;
import static yrpg.fi.gl.Fixtures.stored;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.Example;
import yrpg.fi.gl.Fixtures;

class PushVoucherToJdeTest {
    private Connection jde;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        jde = Fixtures.jdeTable();
    }

    @AfterEach
    void closeJde() throws Exception {
        jde.close();
    }

    /**
     * Moves the cursor to the first match, so the caller can read columns directly; if nothing
     * matches, the reads fail.
     */
    private ResultSet row(String fydl09) throws Exception {
        PreparedStatement statement = jde.prepareStatement("select * from jde_voucher where FYDL09 = ?");
        statement.setString(1, fydl09);
        ResultSet rs = statement.executeQuery();
        rs.next();
        return rs;
    }

    /**
     * Counts the server sessions on the test database. Comparing the count before and after a push
     * shows whether the push released its own connection.
     */
    private int sessions() throws Exception {
        try (ResultSet count = jde.createStatement().executeQuery("select count(*) from pg_stat_activity where datname = current_database()")) {
            count.next();
            return count.getInt(1);
        }
    }

    @Test
    void pushWritesOneRowPerEntryAndRepushKeepsPostedRows() throws Exception {
        try (Statement statement = jde.createStatement()) {
            // An unrelated voucher already holds FYRC5 5, so the new entries must continue from
            // there, with 6 and 7.
            statement.executeUpdate("insert into jde_voucher (FYDOCU, FYRC5, FYDL09, FYPOST) values ('AP001', 5, 'V000-1', '0')");
        }
        DynamicObject voucher = Fixtures.jdeVoucher();
        // The baseline is taken after this test's own connection is open and before the push.
        int sessions = sessions();

        assertEquals("1", push(voucher).getString("yrpg_ssm"));
        // A closed connection's session leaves pg_stat_activity a moment later.
        for (int i = 0; i < 50 && sessions() > sessions; i++) {
            Thread.sleep(100);
        }
        assertEquals(sessions, sessions());
        ResultSet first = row("V001-1");
        assertEquals(6, first.getInt("FYRC5"));
        // Company 1000 appears as 01000 in FYCO, while FYANI joins the company and the mapped
        // account with a dot.
        assertEquals("01000", first.getString("FYCO"));
        assertEquals("126064", first.getString("FYDGJ"));
        assertEquals("1000.6601", first.getString("FYANI"));
        // The debit of 100 is stored as 10000, and the credit below is stored as -10000.
        assertEquals(0, new BigDecimal("10000").compareTo(first.getBigDecimal("FYAA")));
        assertEquals("B", first.getString("FYABT1"));
        assertEquals("F", first.getString("FYABT2"));
        assertEquals("A01", first.getString("FYABR2"));
        assertEquals("CC01", first.getString("FYABR1"));
        assertEquals("AP001", first.getString("FYDL02"));
        ResultSet second = row("V001-2");
        assertEquals(7, second.getInt("FYRC5"));
        assertEquals("1000.2202", second.getString("FYANI"));
        assertEquals(0, new BigDecimal("-10000").compareTo(second.getBigDecimal("FYAA")));
        assertNull(second.getString("FYABT1"));
        assertEquals("", second.getString("FYABR2"));
        assertEquals("J001", second.getString("FYSBL"));

        try (Statement statement = jde.createStatement()) {
            // Marks the first entry's row as posted, so a repush must leave it untouched.
            statement.executeUpdate("update jde_voucher set FYPOST = '1' where FYDL09 = 'V001-1'");
        }
        DynamicObject failed = stored(voucher);
        // Status 6 with doubled amounts makes this a second push of a voucher that was already
        // sent.
        failed.set("yrpg_ssm", "6");
        for (DynamicObject entry : failed.getDynamicObjectCollection("entries")) {
            entry.set(entry.getBigDecimal("debitlocal").signum() != 0 ? "debitlocal" : "creditlocal", new BigDecimal("200.00"));
        }
        SaveServiceHelper.update(failed);

        // The posted row keeps 10000, and the unposted row is rewritten in place with its FYRC5 of
        // 7 and the new -20000. The count of 2 shows that no extra rows were added.
        assertEquals("1", push(failed).getString("yrpg_ssm"));
        assertEquals(0, new BigDecimal("10000").compareTo(row("V001-1").getBigDecimal("FYAA")));
        ResultSet repushed = row("V001-2");
        assertEquals(7, repushed.getInt("FYRC5"));
        assertEquals(0, new BigDecimal("-20000").compareTo(repushed.getBigDecimal("FYAA")));
        try (ResultSet count = jde.createStatement().executeQuery("select count(*) from jde_voucher where FYDL09 like 'V001%'")) {
            count.next();
            assertEquals(2, count.getInt(1));
        }
    }

    @Test
    void accountWithoutJdeMappingStops() throws Exception {
        DynamicObject voucher = Example.seed();
        voucher.getDynamicObject("org").set("yrpg_credocksys", "2");
        SaveServiceHelper.update(voucher);

        // The org pushes to JDE but no mapping rows exist, so entry 1's account 6601 stops the
        // push. The same message is saved on the voucher's yrpg_reasonfs.
        KDBizException e = assertThrows(KDBizException.class, () -> push(voucher));
        assertTrue(e.getMessage().startsWith("凭证V001分录1凭证数据映射表中不存在对接系统为JDE"), e.getMessage());
        assertTrue(e.getMessage().endsWith("6601的核算维度信息"), e.getMessage());
        assertEquals(e.getMessage(), stored(voucher).getString("yrpg_reasonfs"));
    }
}
