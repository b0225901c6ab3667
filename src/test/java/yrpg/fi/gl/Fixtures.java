package yrpg.fi.gl;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import standin.Example;
import standin.Operation;
import yrpg.fi.gl.plugin.operate.PushVoucherToJDEOrSAPBeforeAuditOpPlugin;

/**
 * The tests' databases, taken from settings with this machine's defaults, the JDE table and
 * voucher that the JDE tests share, and the reads of what a plug-in stored.
 */
public final class Fixtures {
    public static final String PG_HOST = System.getProperty("test.pg.host", "127.0.0.1");
    public static final String PG_PORT = System.getProperty("test.pg.port", "5432");
    public static final String PG_DATABASE = System.getProperty("test.pg.database", "test");
    public static final String PG_USER = System.getProperty("test.pg.user", "postgres");
    public static final String PG_PASSWORD = System.getProperty("test.pg.password", "");
    public static final String MYSQL_HOST = System.getProperty("test.mysql.host", "127.0.0.1");
    public static final String MYSQL_PORT = System.getProperty("test.mysql.port", "3306");
    public static final String MYSQL_DATABASE = System.getProperty("test.mysql.database", "test");
    public static final String MYSQL_USER = System.getProperty("test.mysql.user", "root");
    public static final String MYSQL_PASSWORD = System.getProperty("test.mysql.password", "");

    private Fixtures() {
    }

    /** Runs the push plug-in on a voucher as the audit operation does and gives the stored voucher. */
    public static DynamicObject push(DynamicObject voucher) {
        Operation.execute("gl_voucher", new Long[] {voucher.getLong("id")}, new PushVoucherToJDEOrSAPBeforeAuditOpPlugin());
        return stored(voucher);
    }

    /** The stored state of a saved object. */
    public static DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getLong("id"), bill.getEntityName());
    }

    /** The first stored row of an entity whose property has that value. */
    public static DynamicObject one(String entityName, String property, Object value) {
        return BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[] {new QFilter(property, "=", value)});
    }

    /** Creates the JDE table from stubs/jde.sql and points the JDE settings at it. */
    public static Connection jdeTable() throws Exception {
        System.setProperty("yrpg.fi.em.jdecontract.host", PG_HOST);
        System.setProperty("yrpg.fi.em.jdecontract.port", PG_PORT);
        System.setProperty("yrpg.fi.em.jdecontract.service", PG_DATABASE);
        System.setProperty("yrpg.fi.em.jdecontract.username", Example.encode(PG_USER));
        System.setProperty("yrpg.fi.em.jdecontract.password", Example.encode(PG_PASSWORD));
        System.setProperty("yrpg.fi.gl.jdecontract.view", "jde_voucher");
        Connection conn = DriverManager.getConnection("jdbc:postgresql://" + PG_HOST + ":" + PG_PORT + "/" + PG_DATABASE, PG_USER, PG_PASSWORD);
        try (Statement statement = conn.createStatement()) {
            statement.execute(new String(Files.readAllBytes(Paths.get("stubs/jde.sql")), StandardCharsets.UTF_8));
        }
        return conn;
    }

    /**
     * The example's voucher with both entries on bank account 1002, mapped to SAP's 1002010000, their
     * own cash-flow items C01 and C02, and a rate of seven decimals.
     */
    public static DynamicObject bankVoucher() throws Exception {
        DynamicObject voucher = Example.seed();
        DynamicObject bank = Example.row("bd_accountview", "number", "1002");
        Example.row("yrpg_voucherdatamap", "yrpg_number", bank, "yrpg_system", "1", "yrpg_viewenable", "1", "yrpg_number1", "1002010000");
        String[] cfitems = {"C01", "C02"};
        for (int i = 0; i < cfitems.length; i++) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").get(i);
            entry.set("account", bank);
            entry.set("maincfitem", Example.row("bd_cashflowitem", "number", cfitems[i]));
            entry.set("localrate", new BigDecimal("7.1234567"));
        }
        SaveServiceHelper.update(voucher);
        return voucher;
    }

    /**
     * The example's voucher with its org pushing to JDE, and JDE mapping rows: 6601 by cost centre
     * CC01 for company 1000 to 6601 with expense item A01, 2202 for any company to 2202.
     */
    public static DynamicObject jdeVoucher() throws Exception {
        DynamicObject voucher = Example.seed();
        voucher.getDynamicObject("org").set("yrpg_credocksys", "2");
        SaveServiceHelper.update(voucher);
        DynamicObject asstacttype = Example.row("bd_asstacttype", "flexfield", "f000011", "valuetype", "1",
                "valuesource", Example.row("bos_entityobject", "number", "bos_costcenter"));
        Example.row("yrpg_voucherdatamap", "yrpg_number", voucher.getDynamicObjectCollection("entries").get(0).getDynamicObject("account"),
                "yrpg_system", "2", "yrpg_viewenable", "1", "yrpg_asstacttype", asstacttype, "yrpg_asstacttypedetail", "CC01",
                "yrpg_company", "1000", "yrpg_number1", "6601", "yrpg_fyabr2", "A01", "yrpg_name1", "管理费用");
        Example.row("yrpg_voucherdatamap", "yrpg_number", voucher.getDynamicObjectCollection("entries").get(1).getDynamicObject("account"),
                "yrpg_system", "2", "yrpg_viewenable", "1", "yrpg_company", " ", "yrpg_number1", "2202", "yrpg_name1", "应付账款");
        return voucher;
    }
}
