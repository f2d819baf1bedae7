/*
 * Connection settings for the MariaDB and PostgreSQL servers the tests run against, read from
 * environment variables that .ci/run sets. Without them a database test is skipped, unless
 * DATASYPHON_TEST_REQUIRE_DB is set, when it fails.
 */
package com.valbetia.dbtools.datasyphon;

import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import org.junit.jupiter.api.Assumptions;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TestDatabases {
    private TestDatabases() {
    }

    private static String env(String name) {
        String value = System.getenv(name);
        if (value == null || value.isBlank()) {
            if (System.getenv("DATASYPHON_TEST_REQUIRE_DB") != null) {
                throw new IllegalStateException(name + " is not set");
            }
            Assumptions.abort(name + " is not set");
        }
        return value;
    }

    /** A MySQL config whose database (the MySQL schema) is the given name. */
    public static ConnectionConfig mysql(String database) {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(DatabaseType.MYSQL);
        c.setHost(env("DATASYPHON_TEST_MYSQL_HOST"));
        c.setPort(Integer.parseInt(env("DATASYPHON_TEST_MYSQL_PORT")));
        c.setDatabaseName(database);
        c.setSchemaName(database);
        c.setUsername(env("DATASYPHON_TEST_MYSQL_USER"));
        c.setPassword(env("DATASYPHON_TEST_MYSQL_PASSWORD"));
        return c;
    }

    /** A PostgreSQL config on the test database with the given schema. */
    public static ConnectionConfig postgres(String schema) {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(DatabaseType.POSTGRESQL);
        c.setHost(env("DATASYPHON_TEST_PG_HOST"));
        c.setPort(Integer.parseInt(env("DATASYPHON_TEST_PG_PORT")));
        c.setDatabaseName(env("DATASYPHON_TEST_PG_DB"));
        c.setSchemaName(schema);
        c.setUsername(env("DATASYPHON_TEST_PG_USER"));
        c.setPassword(env("DATASYPHON_TEST_PG_PASSWORD"));
        return c;
    }

    /** A plain JDBC connection, outside the application's pools, for setting up and checking. */
    public static Connection connect(ConnectionConfig c) throws SQLException {
        return DriverManager.getConnection(c.getEffectiveJdbcUrl(), c.getUsername(), c.getPassword());
    }

    /**
     * Accepts every connection to the socket and never answers, so a client stays connecting;
     * returns the accepted sockets, for the test to close.
     */
    public static List<Socket> acceptSilently(ServerSocket silent) {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        Thread.ofVirtual().start(() -> {
            try {
                while (true) accepted.add(silent.accept());
            } catch (IOException ignored) {
            }
        });
        return accepted;
    }

    /** Drops and creates the MySQL database, or the PostgreSQL schema, that the config names. */
    public static void recreate(ConnectionConfig c) throws SQLException {
        ConnectionConfig admin = c;
        if (c.getDatabaseType() == DatabaseType.MYSQL) {
            admin = mysql("");
        }
        try (Connection conn = connect(admin); var st = conn.createStatement()) {
            if (c.getDatabaseType() == DatabaseType.MYSQL) {
                st.execute("DROP DATABASE IF EXISTS `" + c.getSchemaName() + "`");
                st.execute("CREATE DATABASE `" + c.getSchemaName() + "`");
            } else {
                st.execute("DROP SCHEMA IF EXISTS \"" + c.getSchemaName() + "\" CASCADE");
                st.execute("CREATE SCHEMA \"" + c.getSchemaName() + "\"");
            }
        }
    }
}
