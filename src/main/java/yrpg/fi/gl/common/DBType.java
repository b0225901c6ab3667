/*
 * Defines the supported database kinds, each holding a numeric id, a default port, a lowercase
 * name and a default instance, and derives a JDBC driver class name and a connection URL from a
 * kind. The lookups by name or by id fall back to MYSQL when nothing matches, so unmatched input
 * yields MYSQL rather than null. getURL replaces an empty instance with the kind's default before
 * building the URL. mustInputInstance reports whether a kind belongs to the set that needs an
 * explicit instance.
 */
package yrpg.fi.gl.common;

import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * @Description 数据库类型
 */
public enum DBType {

    /** ORACLE */
    ORACLE(0, 1521, "oracle", "orcl"),

    /** POSTGRESQL */
    POSTGRES(1, 5432, "postgresql", "postgres"),

    /** MYSQL */
    MYSQL(2, 3306, "mysql", ""),

    /** DM 达梦 */
    DM(3, 5236, "dameng", ""),
    /**
     * 华为高斯数据库(GaussDB200)，底层为POSTGRES类型
     */
    GS(4, 1888, "gauss", ""),

    /**
     * 华为高斯数据库(GaussDB100)
     */
    GS_100(5, 1888, "gauss100", ""),

    /**
     * SQL Server
     *
     */
    SQL_SERVER(6, 1433, "sqlserver", ""),

    /**
     * XDB
     *
     */
    XDB(7, 3306, "xdb", "");

    /** 需要写实例号的类型 */
    private static final DBType[] NEED_INSTANCE_TYPES = {ORACLE, POSTGRES, SQL_SERVER, XDB};

    /**
     * Lists every kind except MYSQL.
     */
    public static final DBType[] UNSUPPORTED_CREATE_TYPES = {ORACLE, POSTGRES, DM, GS, GS_100, SQL_SERVER, XDB};

    /**
     * 数据库类型ID
     */
    private int dbType;

    /**
     * 默认端口
     */
    private int dbPort;

    /**
     * 数据库名，创建数据源传入的参数
     * 
     */
    private String dbName;

    /**
     * 数据库实例号
     */
    private String dbInstance;

    /**
     * Ids run 0 to 7 in declaration order and are unique, which getByDbType relies on. Ports are
     * not unique: MYSQL and XDB share 3306, and GS and GS_100 share 1888.
     */
    DBType(int dbType, int dbPort, String dbName, String dbInstance) {
        this.dbType = dbType;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbInstance = dbInstance;
    }

    public int getDbType() {
        return dbType;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbInstance() {
        return dbInstance;
    }

    /**
     * True for ORACLE, POSTGRES, SQL_SERVER and XDB. ORACLE and POSTGRES count even though they
     * carry a non-empty default instance.
     */
    public boolean mustInputInstance() {
        return ArrayUtils.contains(NEED_INSTANCE_TYPES, this);
    }

    /**
     * 根据名称获取对应的数据库类型信息，未匹配时返回MYSQL
     * 
     * @param dbName 数据库名
     */
    public static DBType getByDbName(String dbName) {
        for (DBType dbType : DBType.values()) {
            // The comparison ignores case, so "PostgreSQL" returns POSTGRES. "gauss" matches only
            // GS, never GS_100. The call is made on the argument, so a null name throws
            // NullPointerException.
            if (dbName.equalsIgnoreCase(dbType.dbName)) {
                return dbType;
            }
        }
        // An unknown name such as "db2" ends here.
        return MYSQL;
    }

    /**
     * 根据类型获取数据库类型信息，未匹配时返回MYSQL
     *
     * @param dbType 数据库类型ID
     */
    public static DBType getByDbType(int dbType) {
        for (DBType dbTypes : DBType.values()) {
            if (dbType == dbTypes.dbType) {
                return dbTypes;
            }
        }
        // An id outside 0 to 7, such as 9, returns MYSQL.
        return MYSQL;
    }

    /**
     * 根据类型获取驱动类
     * 
     * @return 驱动实例类名称
     */
    public String getDriver() {
        String driver;
        // GS reuses the PostgreSQL driver. The default branch is reached only by MYSQL.
        switch (this) {
            case ORACLE:
                driver = "oracle.jdbc.driver.OracleDriver";
                break;
            case POSTGRES:
            case GS:
                driver = "org.postgresql.Driver";
                break;
            case GS_100:
                driver = "com.huawei.gauss.jdbc.ZenithDriver";
                break;
            case SQL_SERVER:
                driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                break;
            case XDB:
                driver = "xdb.jdbc.driver.Driver";
                break;
            case DM:
                driver = "dm.jdbc.driver.DmDriver";
                break;
            default:
                driver = "com.mysql.cj.jdbc.Driver";
                break;
        }
        return driver;
    }

    /**
     * 根据类型获取URL地址
     * 
     * @param ip
     * @param port
     * @param instance 为空时使用默认实例号
     * @return JDBC连接地址
     */
    public String getURL(String ip, int port, String instance) {
        if (StringUtils.isEmpty(instance)) {
            instance = dbInstance;
        }

        String url;
        switch (this) {
            case ORACLE:
                url = "jdbc:oracle:thin:@" + ip + ":" + port + "/" + instance;
                break;
            case POSTGRES:
            case GS:
                url = "jdbc:postgresql://" + ip + ":" + port + "/" + instance;
                break;
            case GS_100:
                // The instance is not used for GS_100.
                url = "jdbc:zenith:@" + ip + ":" + port;
                break;
            case SQL_SERVER:
                // SQL Server takes the database as a semicolon-separated property instead of a
                // path segment.
                url = "jdbc:sqlserver://" + ip + ":" + port + ";" + "DatabaseName=" + instance;
                break;
            case XDB:
                // XDB appends a fixed query string for timezone, SSL, cursor fetch and statement
                // caching.
                url = "jdbc:xdb:replication://" + ip + ":" + port + "/" + instance
                        + "?serverTimezone=UTC&useSSL=false&useCursorFetch=true&useServerPrepStmts=true"
                        + "&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
                break;
            case DM:
                url = "jdbc:dm://" + ip + ":" + port + "/" + instance;
                break;
            default:
                url = "jdbc:mysql://" + ip + ":" + port + "/" + instance;
                break;
        }
        return url;
    }
}
