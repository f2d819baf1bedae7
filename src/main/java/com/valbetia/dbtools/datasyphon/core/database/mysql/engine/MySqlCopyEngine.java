/*
 * Adapts the shared copy engine to a MySQL target. It turns the session's FOREIGN_KEY_CHECKS and
 * UNIQUE_CHECKS off and later back on, and marks a table's columns virtual when the target's
 * information_schema reports them as generated. The SET statements act on session variables, so
 * disableConstraints and enableConstraints only affect the connection they are given and must be
 * handed the same one. Every database failure here is logged and emitted as progress, never
 * rethrown.
 */
package com.valbetia.dbtools.datasyphon.core.database.mysql.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.AbstractCopyEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Target‑aware copy engine for MySQL.
 * Handles virtual column inspection (information_schema dictionary queries) and constraint check toggling.
 */
public class MySqlCopyEngine extends AbstractCopyEngine {

    private static final Logger logger = LoggerFactory.getLogger(MySqlCopyEngine.class);

    public MySqlCopyEngine(CopyTaskConfig config,
                           Consumer<CopyProgressEvent> progressListener,
                           ErrorResolutionHandler errorResolutionHandler) {
        super(config, progressListener, errorResolutionHandler);
    }

    @Override
    protected String getEngineName() {
        return "MySqlCopyEngine";
    }

    /**
     * The schema step drops parent tables before the tables that reference them
     * (DROP_AND_RECREATE) and rebuilds indexes that foreign keys use, both of which MySQL refuses
     * while FOREIGN_KEY_CHECKS is on, so the checks are off from the start of the run until
     * enableConstraints.
     */
    @Override
    protected void configureSession(Connection targetConn, DatabaseDialect targetDialect) throws SQLException {
        try (Statement stmt = targetConn.createStatement()) {
            stmt.execute("SET FOREIGN_KEY_CHECKS = 0;");
        }
    }

    /**
     * Both settings are session-wide, so one pair of SET statements covers every table in
     * sortedTables and no per-table statements are issued.
     */
    @Override
    protected void disableConstraints(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, List<TableMetadata> sortedTables) {
        // Disable both Foreign Key and Unique checks on MySQL, except in UPDATE_EXISTING mode,
        // where UNIQUE_CHECKS stay enabled for the upsert.
        boolean keepUniqueChecks = config.getConflictMode() == ConflictMode.UPDATE_EXISTING;
        emit(CopyProgressEvent.log(keepUniqueChecks
                ? "Disabling FOREIGN_KEY_CHECKS on Target MySQL (keeping UNIQUE_CHECKS enabled for Upsert)..."
                : "Disabling FOREIGN_KEY_CHECKS and UNIQUE_CHECKS on Target MySQL..."));
        try (Statement stmt = targetConn.createStatement()) {
            stmt.execute("SET FOREIGN_KEY_CHECKS = 0;");
            if (!keepUniqueChecks) {
                stmt.execute("SET UNIQUE_CHECKS = 0;");
            }
            // JDBC commit throws while auto-commit is on, so it is only called on a manual-commit
            // connection, ending whatever transaction is open there.
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            // If the first SET succeeded and the second failed, foreign key checks stay off while
            // unique checks stay on; either way the method returns normally.
            emit(CopyProgressEvent.log("Warning: Could not disable foreign key checks on MySQL target: " + e.getMessage()));
            logger.warn("Could not disable FK checks on MySQL: {}", e.getMessage());
        }
    }

    /**
     * Both variables are set back to 1 whatever the conflict mode was, so UNIQUE_CHECKS ends at 1
     * in every mode.
     */
    @Override
    protected void enableConstraints(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, List<TableMetadata> sortedTables) {
        emit(CopyProgressEvent.log("Re-enabling FOREIGN_KEY_CHECKS and UNIQUE_CHECKS on Target MySQL..."));
        try (Statement stmt = targetConn.createStatement()) {
            stmt.execute("SET FOREIGN_KEY_CHECKS = 1;");
            stmt.execute("SET UNIQUE_CHECKS = 1;");
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: Could not re-enable foreign key checks on MySQL target: " + e.getMessage()));
            logger.warn("Could not re-enable FK checks on MySQL: {}", e.getMessage());
        }
    }

    @Override
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn,
                                         DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                                         TableMetadata table, String sourceSchema, String targetSchema) {
        // If any column already carries the virtual flag, no lookup runs; the lookup only ever
        // adds flags and never clears them.
        boolean hasVirtualMarked = table.getColumns().stream().anyMatch(ColumnMetadata::isVirtualColumn);
        if (!hasVirtualMarked) {
            // Run dynamic lookup on TARGET MySQL
            String checkSchema = targetSchema != null ? targetSchema : sourceSchema;
            Connection checkConn = targetConn;
            // With neither a target nor a source schema there is nothing to filter TABLE_SCHEMA
            // by, so the flags stay as they are.
            if (checkSchema != null) {
                // A column counts as generated when EXTRA says VIRTUAL GENERATED or STORED
                // GENERATED, or when it has a non-empty generation expression. DEFAULT_GENERATED
                // marks an ordinary column with an expression default and does not count.
                String mySqlCatalogSql = "SELECT COLUMN_NAME FROM information_schema.COLUMNS " +
                        "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? " +
                        "AND (EXTRA LIKE '%VIRTUAL GENERATED%' OR EXTRA LIKE '%STORED GENERATED%' OR (GENERATION_EXPRESSION IS NOT NULL AND GENERATION_EXPRESSION != ''))";
                try (PreparedStatement ps = checkConn.prepareStatement(mySqlCatalogSql)) {
                    ps.setString(1, checkSchema);
                    ps.setString(2, table.getTableName());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String vColName = rs.getString("COLUMN_NAME");
                            // Names are resolved through findColumn; a name the table metadata
                            // lacks yields null and is skipped.
                            ColumnMetadata col = table.findColumn(vColName);
                            if (col != null) {
                                col.setVirtualColumn(true);
                                logger.info("Detected MySQL generated column: {}.{}", table.getTableName(), vColName);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failed lookup is logged only at debug level and leaves the table's flags
                    // unchanged.
                    logger.debug("Failed to check MySQL generated columns dynamically: {}", ex.getMessage());
                }
            }
        }
    }
}
