/*
 * Checks the DBType lookups and the JDBC URLs each type builds from host, port and database name,
 * including what happens when the database name is null or empty.
 */
package yrpg.fi.gl.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DBTypeTest {
    @Test
    void looksUpTypesAndBuildsUrls() {
        assertEquals(DBType.ORACLE, DBType.getByDbName("ORACLE"));
        // A name with no type of its own, such as db2, and type code 8 both resolve to MYSQL.
        assertEquals(DBType.MYSQL, DBType.getByDbName("db2"));
        assertEquals(DBType.GS_100, DBType.getByDbType(5));
        assertEquals(DBType.MYSQL, DBType.getByDbType(8));

        // With a null name Oracle falls back to orcl, and with an empty name Postgres falls back
        // to postgres; GS_100 leaves the database out of its URL entirely.
        assertEquals("jdbc:oracle:thin:@h:1521/orcl", DBType.ORACLE.getURL("h", 1521, null));
        assertEquals("jdbc:oracle:thin:@h:1521/ifs", DBType.ORACLE.getURL("h", 1521, "ifs"));
        assertEquals("jdbc:postgresql://h:5432/postgres", DBType.POSTGRES.getURL("h", 5432, ""));
        assertEquals("jdbc:postgresql://h:1888/db", DBType.GS.getURL("h", 1888, "db"));
        assertEquals("jdbc:zenith:@h:1888", DBType.GS_100.getURL("h", 1888, "db"));
        assertEquals("jdbc:sqlserver://h:1433;DatabaseName=db", DBType.SQL_SERVER.getURL("h", 1433, "db"));
        assertTrue(DBType.XDB.getURL("h", 3306, "db").startsWith("jdbc:xdb:replication://h:3306/db?serverTimezone=UTC"));
        assertEquals("jdbc:dm://h:5236/db", DBType.DM.getURL("h", 5236, "db"));
        // A null database gives MYSQL a URL ending in a bare slash.
        assertEquals("jdbc:mysql://h:3306/", DBType.MYSQL.getURL("h", 3306, null));

        assertTrue(DBType.SQL_SERVER.mustInputInstance());
        assertFalse(DBType.MYSQL.mustInputInstance());
    }
}
