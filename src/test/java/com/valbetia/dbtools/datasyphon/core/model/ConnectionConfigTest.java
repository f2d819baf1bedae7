/*
 * The JDBC URL that ConnectionManager connects with, built by ConnectionConfig for each database
 * type, and the custom URL that replaces it.
 */
package com.valbetia.dbtools.datasyphon.core.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Builds a config for a chosen database type and port, then compares getEffectiveJdbcUrl with the
 * exact string expected for each driver. Every case goes through the same helper, so host,
 * database name and credentials never vary; only the type, the port or a custom URL changes.
 */
class ConnectionConfigTest {

    /**
     * Host, database name and credentials are fixed, so the URLs below differ only in type and
     * port. The password is set so a test can show that it stays out of the URL.
     */
    private static ConnectionConfig config(DatabaseType type, int port) {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(type);
        c.setHost("db.local");
        c.setPort(port);
        c.setDatabaseName("HRDB");
        c.setUsername("scott");
        c.setPassword("tiger");
        return c;
    }

    @Test
    void buildsEachDriversUrlWithoutThePassword() {
        assertEquals("jdbc:oracle:thin:@//db.local:1522/HRDB", config(DatabaseType.ORACLE, 1522).getEffectiveJdbcUrl());
        assertEquals("jdbc:mysql://db.local:3307/HRDB", config(DatabaseType.MYSQL, 3307).getEffectiveJdbcUrl());
        assertEquals("jdbc:postgresql://db.local:5433/HRDB", config(DatabaseType.POSTGRESQL, 5433).getEffectiveJdbcUrl());
        String sqlServer = config(DatabaseType.SQL_SERVER, 1434).getEffectiveJdbcUrl();
        assertEquals("jdbc:sqlserver://db.local:1434;databaseName=HRDB;encrypt=true;trustServerCertificate=true", sqlServer);
        assertFalse(sqlServer.contains("tiger"));
    }

    @Test
    void unsetPortTakesTheTypesDefaultAndCustomUrlWins() {
        // Port 0 counts as unset, so the PostgreSQL URL gets 5432 rather than 0.
        assertEquals("jdbc:postgresql://db.local:5432/HRDB", config(DatabaseType.POSTGRESQL, 0).getEffectiveJdbcUrl());
        ConnectionConfig custom = config(DatabaseType.MYSQL, 3306);
        // Spaces around the custom URL are trimmed, and the host, port and database on the config
        // are ignored.
        custom.setCustomJdbcUrl(" jdbc:mysql://other:3306/x?useSSL=false ");
        assertEquals("jdbc:mysql://other:3306/x?useSSL=false", custom.getEffectiveJdbcUrl());
    }
}
