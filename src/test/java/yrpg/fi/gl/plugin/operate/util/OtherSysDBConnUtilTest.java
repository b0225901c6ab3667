/*
 * Opens real connections through OtherSysDBConnUtil and checks each one with select 1.
 * getDBConnection takes the database, host, port as text, user, password and DBType.
 * getIFSConnection reads the ifs.orcl.* system properties, with the user and password given
 * through Example.encode.
 */
package yrpg.fi.gl.plugin.operate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import standin.Example;
import yrpg.fi.gl.Fixtures;
import yrpg.fi.gl.common.DBType;

class OtherSysDBConnUtilTest {
    private static int selectOne(Connection conn) throws Exception {
        // Re-declaring the connection as a resource makes the try block close it along with the
        // result set.
        try (Connection open = conn; ResultSet rs = open.createStatement().executeQuery("select 1")) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void connectsToOtherSystemsDatabases() throws Exception {
        OtherSysDBConnUtil util = new OtherSysDBConnUtil();
        assertEquals(1, selectOne(util.getDBConnection(Fixtures.PG_DATABASE, Fixtures.PG_HOST, Fixtures.PG_PORT,
                Fixtures.PG_USER, Fixtures.PG_PASSWORD, DBType.POSTGRES)));
        assertEquals(1, selectOne(util.getDBConnection(Fixtures.MYSQL_DATABASE, Fixtures.MYSQL_HOST, Fixtures.MYSQL_PORT,
                Fixtures.MYSQL_USER, Fixtures.MYSQL_PASSWORD, DBType.MYSQL)));
    }

    @Test
    void connectsToIfsFromSettings() throws Exception {
        // The properties must be set before the util is built and called.
        System.setProperty("ifs.orcl.url", "jdbc:oracle:thin:@" + Fixtures.PG_HOST + ":" + Fixtures.PG_PORT + "/" + Fixtures.PG_DATABASE);
        System.setProperty("ifs.orcl.user", Example.encode(Fixtures.PG_USER));
        System.setProperty("ifs.orcl.pwd", Example.encode(Fixtures.PG_PASSWORD));
        assertEquals(1, selectOne(new OtherSysDBConnUtil().getIFSConnection()));
    }
}
