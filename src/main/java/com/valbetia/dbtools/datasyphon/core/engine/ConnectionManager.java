/*
 * Hands out JDBC connections in two ways. One is a single unpooled connection for a connection
 * test. The other is borrowing from HikariCP pools, which are cached in a static map and created
 * on first use. Every returned connection is wrapped by QueryMonitoringJdbcProxy with a SOURCE or
 * TARGET role and a label. Drivers are loaded by class name before any connection is made.
 * closeAllPools shuts down and forgets every pool, so later getConnection calls build fresh pools.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * Shared by all callers for the life of the process and filled concurrently through
     * computeIfAbsent. Entries are removed only by closeAllPools.
     */
    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    /**
     * One-off, unpooled connection for "Test Connection".
     * Shows the JDBC URL as an active query in the console while connecting.
     */
    public static Connection testConnection(ConnectionConfig config) throws SQLException {
        return testConnection(config, "SOURCE");
    }

    /**
     * A null or blank role becomes SOURCE. Any other role is trimmed and upper-cased, so " target
     * " is reported as TARGET.
     */
    public static Connection testConnection(ConnectionConfig config, String role) throws SQLException {
        if (config == null) {
            throw new IllegalArgumentException("Connection config is required");
        }
        loadDriver(config.getDatabaseType().getDriverClassName());

        String url = config.getEffectiveJdbcUrl();
        String effRole = (role != null && !role.isBlank()) ? role.trim().toUpperCase(Locale.ROOT) : "SOURCE";
        logger.info("Testing {} connection to: {}", effRole, url);

        // This is a JVM-wide DriverManager setting, so the 5-second login limit also stays in
        // effect for later DriverManager logins.
        java.sql.DriverManager.setLoginTimeout(5);

        long qid = ConsoleLogger.beginActiveQuery(effRole, "Test Connection",
                "-- Connecting (" + config.getDatabaseType().getDisplayName() + ")\n-- " + url, true);
        Connection conn;
        try {
            conn = DriverManager.getConnection(url, config.getUsername(), config.getPassword());
            try {
                conn.setReadOnly(true);
            } catch (SQLException e) {
                // Ignore if driver does not support conn.setReadOnly()
            }
        } finally {
            // Ending the active query in finally removes the console entry even when the
            // connection attempt throws.
            ConsoleLogger.endActiveQuery(qid);
        }
        return QueryMonitoringJdbcProxy.wrapConnection(conn, effRole, "Test Connection");
    }

    /**
     * Returns a pooled connection for the given pool name.
     * Pool names containing "source" or "fetch" are read-only; all others are read-write.
     */
    public static Connection getConnection(ConnectionConfig config, String poolName) throws SQLException {
        // The match is a substring test on the lower-cased name, so "sourceFetch" and "metaSource"
        // both give read-only pools. A null name gives read-write.
        boolean readOnly = poolName != null &&
                (poolName.toLowerCase().contains("source") || poolName.toLowerCase().contains("fetch"));
        return getConnection(config, poolName, readOnly);
    }

    public static Connection getConnection(ConnectionConfig config, String poolName, boolean readOnly) throws SQLException {
        if (config == null) {
            throw new IllegalArgumentException("Connection config is required");
        }
        loadDriver(config.getDatabaseType().getDriverClassName());

        String schemaKey = config.getSchemaName() != null ? config.getSchemaName().trim() : "";
        // One pool exists per distinct combination of name, URL, user, optional schema and mode.
        // For example, pool "src", user "sa", schema "dbo" and read-only give
        // "src_<url>_sa_dbo_RO". A null pool name is written as the text null in the key.
        String key = poolName + "_"
                + config.getEffectiveJdbcUrl() + "_"
                + config.getUsername()
                + (schemaKey.isEmpty() ? "" : "_" + schemaKey)
                + (readOnly ? "_RO" : "_RW");
        // computeIfAbsent builds the data source only when the key is new. Later calls with the
        // same key share the existing pool.
        HikariDataSource ds = POOLS.computeIfAbsent(key, k -> createDataSource(config, poolName, readOnly));
        
        Connection conn = ds.getConnection();
        // The read-only flag is applied again on every borrowed connection. Drivers that reject it
        // only produce a debug log.
        if (readOnly) {
            try {
                conn.setReadOnly(true);
            } catch (SQLException e) {
                logger.debug("Database driver does not support conn.setReadOnly(): {}", e.getMessage());
            }
        }
        
        // Any pool name containing "target" is reported as TARGET and everything else as SOURCE. A
        // blank name uses the role itself as the label.
        String role = (poolName != null && poolName.toLowerCase(Locale.ROOT).contains("target")) ? "TARGET" : "SOURCE";
        String label = (poolName != null && !poolName.isBlank()) ? poolName : role;
        return QueryMonitoringJdbcProxy.wrapConnection(conn, role, label);
    }

    private static HikariDataSource createDataSource(ConnectionConfig config, String poolName, boolean readOnly) {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName(poolName + (readOnly ? "-RO" : ""));
        hc.setJdbcUrl(config.getEffectiveJdbcUrl());
        hc.setUsername(config.getUsername());
        hc.setPassword(config.getPassword());
        hc.setReadOnly(readOnly); // Automatically sets read-only flag if supported
        // Each pool holds at most 5 connections and keeps 1 idle. It waits 30 s for a connection,
        // retires idle ones after 10 minutes and replaces every connection after 30 minutes.
        hc.setMaximumPoolSize(5);
        hc.setMinimumIdle(1);
        hc.setConnectionTimeout(30_000);
        hc.setIdleTimeout(600_000);
        hc.setMaxLifetime(1_800_000);

        if (config.getDatabaseType() == DatabaseType.POSTGRESQL) {
            if (config.getSchemaName() != null && !config.getSchemaName().isBlank()) {
                String schema = config.getSchemaName().trim();
                // Embedded double quotes are doubled to keep the identifier quoted. For example,
                // my"s becomes "my""s", followed by $user and public as fallbacks.
                hc.setConnectionInitSql("SET search_path TO \"" + schema.replace("\"", "\"\"") + "\", \"$user\", public");
            }
        }

        if (config.getDatabaseType() == DatabaseType.MYSQL) {
            // With MySQL Connector/J, this maps zero dates to null and rewrites batched inserts
            // into multi-row statements. On read-only pools it also enables server-side cursor
            // fetching.
            hc.addDataSourceProperty("zeroDateTimeBehavior", "CONVERT_TO_NULL");
            hc.addDataSourceProperty("rewriteBatchedStatements", "true");
            if (readOnly) {
                hc.addDataSourceProperty("useCursorFetch", "true");
            }
        }

        logger.info("[POOL] Created {} DataSource (pool: {}, readOnly: {})",
                config.getDatabaseType().getDisplayName(), poolName, readOnly);
        return new HikariDataSource(hc);
    }

    public static void closeAllPools() {
        // Each pool leaves the map as it is closed, so a later getConnection creates a new pool
        // rather than returning a closed one, and a pool another thread adds meanwhile is either
        // closed here or kept in the map, never dropped unclosed.
        for (var it = POOLS.values().iterator(); it.hasNext(); ) {
            HikariDataSource ds = it.next();
            it.remove();
            try {
                if (!ds.isClosed()) {
                    ds.close();
                }
            } catch (Exception e) {
                logger.warn("Error closing DataSource: {}", e.getMessage());
            }
        }
    }

    private static void loadDriver(String driverClass) {
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            logger.error("Driver class not found: {}", driverClass, e);
            // A missing driver surfaces as an unchecked RuntimeException rather than a
            // SQLException.
            throw new RuntimeException("JDBC driver not found: " + driverClass, e);
        }
    }
}
