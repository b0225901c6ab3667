/*
 * Opens JDBC connections in three ways: from a DBType that supplies the driver class and URL, from
 * an explicit Oracle URL with credentials, or from system properties whose user and password are
 * stored encoded. Each method returns an open Connection that the caller must close. Connection
 * failures become a RuntimeException whose message starts with "建立数据库连接失败，". The class holds no
 * state, so one instance can serve any number of calls.
 */
package yrpg.fi.gl.plugin.operate.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;

import yrpg.fi.gl.common.DBType;

public class OtherSysDBConnUtil {
    public OtherSysDBConnUtil(){}

    public Connection getDBConnection(String instance, String host, String port, String username, String password, DBType dbType) throws Exception {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", dbType.getDriver());
        // The port is parsed with Integer.valueOf, so a non-numeric port throws
        // NumberFormatException before any connection attempt; the timeouts travel in the same
        // Properties as the credentials, so the driver reads them at connect time.
        prop.setProperty("url", dbType.getURL(host, Integer.valueOf(port), instance));
        prop.setProperty("user", username);
        prop.setProperty("password", password);
        prop.setProperty("connectTimeout", String.valueOf(30000));
        prop.setProperty("socketTimeout", String.valueOf(30000));
        prop.setProperty("initialTimeout", String.valueOf(30000));

        // The driver is instantiated directly instead of going through DriverManager; only the
        // SQLException from connect is wrapped, while a missing class or a failed instantiation
        // leaves as the checked Exception. Under the JDBC contract, connect returns null when the
        // driver does not accept the URL.
        Driver driver = (Driver)Class.forName(prop.getProperty("driverClassName")).newInstance();
        try {
            return driver.connect(prop.getProperty("url"), prop);
        } catch (SQLException e) {
            throw new RuntimeException("建立数据库连接失败，" + e.getMessage());
        }
    }
    public Connection getOrclConnection(String url,String username,String password){
        Connection connection = null;
        // Loading the class registers the Oracle driver so DriverManager can find it; any failure
        // is printed and rethrown, so the method returns only through a successful getConnection.
        try {
            // Oracle JDBC的驱动名
            Class.forName("oracle.jdbc.driver.OracleDriver");
            // 参数1：URL
            // 参数2：数据库用户名
            // 参数3：数据库密码
            connection = DriverManager.getConnection(url,username,password);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("建立数据库连接失败，" + e.getMessage());
        }
        return connection;
    }
    public Connection getIFSConnection(){
        Connection connection = null;
        // Only user and pwd pass through Encrypters.decode; the URL property is used as stored.
        String url = System.getProperty("ifs.orcl.url");
        String user = System.getProperty("ifs.orcl.user");
        String pwd = System.getProperty("ifs.orcl.pwd");
        user = Encrypters.decode(user);
        pwd = Encrypters.decode(pwd);
        try {
            // Oracle JDBC的驱动名
            Class.forName("oracle.jdbc.driver.OracleDriver");
            // 参数1：URL
            // 参数2：数据库用户名
            // 参数3：数据库密码
            connection = DriverManager.getConnection(url,user,pwd);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("建立数据库连接失败，" + e.getMessage());
        }
        return connection;
    }
}
