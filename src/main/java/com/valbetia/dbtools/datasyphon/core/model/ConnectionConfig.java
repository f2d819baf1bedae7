/*
 * Holds one side of a copy: database type, host, port, database (or Oracle service) name, schema,
 * user and plain-text password, plus an optional full JDBC URL that replaces the built one. The
 * built URL never holds the password, because it is logged and shown in the console. String
 * fields start empty rather than null.
 */
package com.valbetia.dbtools.datasyphon.core.model;

import java.io.Serializable;

public class ConnectionConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private DatabaseType databaseType = DatabaseType.ORACLE;
    private String host = "";
    private int port;
    private String databaseName = "";
    private String schemaName = "";
    private String username = "";
    private String password = "";
    private String customJdbcUrl = "";

    public ConnectionConfig() {
    }

    /**
     * A non-blank custom URL wins. Otherwise the URL is built in each driver's own syntax from
     * host, port and database name; a port of 0 or less means the type's default port.
     */
    public String getEffectiveJdbcUrl() {
        if (customJdbcUrl != null && !customJdbcUrl.isBlank()) {
            return customJdbcUrl.trim();
        }
        DatabaseType type = databaseType != null ? databaseType : DatabaseType.ORACLE;
        String h = host != null ? host.trim() : "";
        int p = port > 0 ? port : type.getDefaultPort();
        String db = databaseName != null ? databaseName.trim() : "";
        return switch (type) {
            case ORACLE -> "jdbc:oracle:thin:@//" + h + ":" + p + "/" + db;
            case MYSQL -> "jdbc:mysql://" + h + ":" + p + "/" + db;
            case POSTGRESQL -> "jdbc:postgresql://" + h + ":" + p + "/" + db;
            case SQL_SERVER -> "jdbc:sqlserver://" + h + ":" + p + ";databaseName=" + db
                    + ";encrypt=true;trustServerCertificate=true";
        };
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCustomJdbcUrl() {
        return customJdbcUrl;
    }

    public void setCustomJdbcUrl(String customJdbcUrl) {
        this.customJdbcUrl = customJdbcUrl;
    }
}
