/*
 * Names the four database products the wizard copies between, each with the name shown in logs
 * and the console, the JDBC driver class that ConnectionManager loads before connecting, and the
 * port a new connection form starts with.
 */
package com.valbetia.dbtools.datasyphon.core.model;

public enum DatabaseType {
    ORACLE("Oracle", "oracle.jdbc.OracleDriver", 1521),
    MYSQL("MySQL", "com.mysql.cj.jdbc.Driver", 3306),
    POSTGRESQL("PostgreSQL", "org.postgresql.Driver", 5432),
    SQL_SERVER("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433);

    private final String displayName;
    private final String driverClassName;
    private final int defaultPort;

    DatabaseType(String displayName, String driverClassName, int defaultPort) {
        this.displayName = displayName;
        this.driverClassName = driverClassName;
        this.defaultPort = defaultPort;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public int getDefaultPort() {
        return defaultPort;
    }
}
