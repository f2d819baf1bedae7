/*
 * Supplies the PostgreSQL-specific steps of a table copy by overriding hooks of
 * AbstractCopyEngine: session search_path setup, pre-creating user-defined domains on the target,
 * the wording of index clauses, detecting generated and identity columns from the target catalog,
 * and moving identity sequences past the copied rows. Every hook acts on the source and target
 * connections it is handed and shares only the task config. Failures inside each hook are logged
 * and swallowed, so no PostgreSQL extra ever aborts the copy. Source-side statements are always
 * followed by endSourceTransaction, passing false on the success path and true in the catch.
 */
package com.valbetia.dbtools.datasyphon.core.database.postgres.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.AbstractCopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.postgres.dialect.PostgresDialect;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copy engine for PostgreSQL databases.
 */
public class PostgreSqlCopyEngine extends AbstractCopyEngine {

    private static final Logger logger = LoggerFactory.getLogger(PostgreSqlCopyEngine.class);

    public PostgreSqlCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, ErrorResolutionHandler errorResolutionHandler) {
        super(config, progressListener, errorResolutionHandler);
    }

    @Override
    protected String getEngineName() {
        return "PostgreSqlCopyEngine";
    }

    @Override
    protected void configureSession(Connection sourceConn, Connection targetConn,
                                    DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        // The base session settings are applied first, and the search_path is then layered on top
        // of them.
        super.configureSession(sourceConn, targetConn, sourceDialect, targetDialect);

        // 1. Configure respective search_path dynamically
        String targetSchema = config.getTargetConfig().getSchemaName();
        // A null or blank target schema leaves the target connection on its server-default
        // search_path.
        if (targetSchema != null && !targetSchema.isBlank()) {
            try (Statement stmt = targetConn.createStatement()) {
                // The configured schema goes first so unqualified table names resolve there, with
                // "$user" and public kept as fallbacks; for schema sales this reads SET
                // search_path TO <quoted sales>, "$user", public, with the quoting decided by the
                // dialect.
                String targetSearchPath = "SET search_path TO " + targetDialect.quoteIdentifier(targetSchema) + ", \"$user\", public";
                stmt.execute(targetSearchPath);
                emit(CopyProgressEvent.log("Configured Target PostgreSQL session: " + targetSearchPath));
            } catch (SQLException ex) {
                // Only a warning is logged here; the copy goes on with whatever search_path the
                // target already had.
                logger.warn("Could not set search_path on target PostgreSQL: {}", ex.getMessage());
            }
        }

        // Unlike the target block, the source is touched only when its dialect is PostgresDialect
        // and a connection was actually supplied.
        if (sourceDialect instanceof PostgresDialect && sourceConn != null) {
            String sourceSchema = config.getSourceConfig().getSchemaName();
            if (sourceSchema != null && !sourceSchema.isBlank()) {
                try (Statement stmt = sourceConn.createStatement()) {
                    String srcSearchPath = "SET search_path TO " + sourceDialect.quoteIdentifier(sourceSchema) + ", \"$user\", public";
                    stmt.execute(srcSearchPath);
                    // endSourceTransaction is called straight after the SET on success, and with
                    // true in the catch, so both paths close out the source work.
                    endSourceTransaction(sourceConn, false);
                    emit(CopyProgressEvent.log("Configured Source PostgreSQL session: " + srcSearchPath));
                } catch (SQLException ex) {
                    endSourceTransaction(sourceConn, true);
                    logger.warn("Could not set search_path on source PostgreSQL: {}", ex.getMessage());
                }
            }
        }
    }

    @Override
    protected void preExecutePipeline(Connection sourceConn, Connection targetConn,
                                     DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        // 2. Pre-apply PostgreSQL User-Defined Domains in target before creating tables
        if (sourceDialect instanceof PostgresDialect pgSource) {
            try {
                // Domain definitions are read from the configured source schema and returned as
                // ready-to-run SQL strings.
                List<String> domains = pgSource.extractDomains(sourceConn, config.getSourceConfig().getSchemaName());
                // The source transaction is ended right after the read, before any target work
                // starts.
                endSourceTransaction(sourceConn, false);
                if (!domains.isEmpty()) {
                    emit(CopyProgressEvent.log("Pre-applying " + domains.size() + " PostgreSQL User-Defined Domains to target..."));
                    try (Statement stmt = targetConn.createStatement()) {
                        for (String dSql : domains) {
                            // In manual-commit mode each domain runs after its own savepoint, so a
                            // failing one is undone alone and the transaction stays usable.
                            Savepoint sp = targetConn.getAutoCommit() ? null : targetConn.setSavepoint();
                            try {
                                // Each domain runs on its own, and any SQLException is logged at
                                // debug and skipped, so one failing definition does not stop the
                                // remaining ones. The source schema's name is replaced by the
                                // target's, where the tables that use the domain are created.
                                stmt.execute(DdlCleaner.adaptSchema(dSql, config.getSourceConfig().getSchemaName(),
                                        config.getTargetConfig().getSchemaName(), DatabaseType.POSTGRESQL));
                            } catch (SQLException dEx) {
                                if (sp != null) targetConn.rollback(sp);
                                logger.debug("Domain execution notice: {}", dEx.getMessage());
                            }
                        }
                    }
                    // An explicit commit is needed only in manual-commit mode; under autocommit
                    // every statement has already been committed.
                    if (!targetConn.getAutoCommit()) {
                        targetConn.commit();
                    }
                }
            } catch (Exception ex) {
                // This catches any exception from the extraction, the target statements or the
                // commit, ends the source transaction with true, and does not rethrow.
                endSourceTransaction(sourceConn, true);
                logger.warn("Could not pre-apply PostgreSQL domains: {}", ex.getMessage());
            }
        }
    }

    /**
     * targetSchema is ignored, so an index named idx_a becomes INDEX IF NOT EXISTS followed by the
     * quoted idx_a; PostgreSQL creates an index in its table's schema, and IF NOT EXISTS lets a
     * rerun pass over an index that already exists.
     */
    @Override
    protected String generateIndexTargetClause(DatabaseDialect targetDialect, String targetSchema, String indexName) {
        // PostgreSQL does not support schema-qualified indexes. Returns quoted index name only.
        return "INDEX IF NOT EXISTS " + targetDialect.quoteIdentifier(indexName);
    }

    @Override
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn,
                                        DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                                        TableMetadata table, String sourceSchema, String targetSchema) {
        // 3. Detect PostgreSQL GENERATED / IDENTITY columns using pg_attribute catalog
        boolean hasVirtualMarked = table.getColumns().stream().anyMatch(ColumnMetadata::isVirtualColumn);
        boolean hasIdentityMarked = table.getColumns().stream().anyMatch(ColumnMetadata::isIdentity);
        // The catalog is queried unless the table already has both a virtual and an identity
        // column marked; having only one of the two kinds marked still triggers the lookup.
        if (!hasVirtualMarked || !hasIdentityMarked) {
            // The target schema name is preferred, with the source schema as fallback; when both
            // are null nothing is checked.
            String checkSchema = targetSchema != null ? targetSchema : sourceSchema;
            // The target connection is queried even when the schema name came from the source
            // side.
            Connection checkConn = targetConn;
            if (checkSchema != null) {
                String pgCatalogSql = "SELECT a.attname, a.attgenerated, a.attidentity " +
                        "FROM pg_attribute a " +
                        "JOIN pg_class c ON a.attrelid = c.oid " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "WHERE n.nspname = ? AND c.relname = ? AND NOT a.attisdropped";
                try (PreparedStatement ps = checkConn.prepareStatement(pgCatalogSql)) {
                    // Both names are bound as given, matching how the dialect creates them: it
                    // quotes any name that is not plain lower case, so the stored name keeps its
                    // case.
                    ps.setString(1, checkSchema);
                    ps.setString(2, table.getTableName());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String colName = rs.getString("attname");
                            String attGen = rs.getString("attgenerated");
                            String attId = rs.getString("attidentity");
                            // This query does not filter on attnum, so system columns are returned
                            // as well; findColumn returning null for them makes the loop skip
                            // those rows.
                            ColumnMetadata col = table.findColumn(colName);
                            if (col != null) {
                                // attgenerated 's' marks a stored generated column; the flag is
                                // only ever set to true here, never cleared.
                                if ("s".equalsIgnoreCase(attGen)) {
                                    col.setVirtualColumn(true);
                                    logger.info("Detected PostgreSQL generated column: {}.{}", table.getTableName(), colName);
                                }
                                // attidentity 'a' is ALWAYS and 'd' is BY DEFAULT, while any other
                                // value, including empty, leaves the column's existing flags
                                // untouched.
                                if ("a".equalsIgnoreCase(attId)) {
                                    col.setIdentity(true);
                                    col.setAutoIncrement(true);
                                    col.setIdentityGeneration("ALWAYS");
                                    logger.info("Detected PostgreSQL identity column (ALWAYS): {}.{}", table.getTableName(), colName);
                                } else if ("d".equalsIgnoreCase(attId)) {
                                    col.setIdentity(true);
                                    col.setAutoIncrement(true);
                                    col.setIdentityGeneration("BY DEFAULT");
                                    logger.info("Detected PostgreSQL identity column (BY DEFAULT): {}.{}", table.getTableName(), colName);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including a missing table or catalog permission problems, is
                    // logged only at debug level and leaves the metadata as it was.
                    logger.debug("Failed to check PostgreSQL column attributes dynamically: {}", ex.getMessage());
                }
            }
        }
    }

    @Override
    protected void postCopyTableData(Connection targetConn, DatabaseDialect targetDialect, String targetSchema,
                                    TableMetadata table) {
        // Missing connection or table makes this a no-op rather than an error.
        if (targetConn == null || table == null) {
            return;
        }
        List<ColumnMetadata> identityCols = table.getColumns().stream()
                .filter(ColumnMetadata::isIdentity)
                .toList();
        if (identityCols.isEmpty()) {
            return;
        }
        // Without a target schema the table is assumed to live in public, for both the FROM clause
        // and the sequence lookup.
        String effSchema = (targetSchema != null && !targetSchema.isBlank()) ? targetSchema : "public";
        for (ColumnMetadata col : identityCols) {
            // Table and column names are bound as parameters of pg_get_serial_sequence
            String seqSql = "SELECT setval(pg_get_serial_sequence(?, ?), " +
                    "coalesce(max(" + targetDialect.quoteIdentifier(col.getName()) + "), 1), max(" + targetDialect.quoteIdentifier(col.getName()) + ") IS NOT NULL) " +
                    "FROM " + targetDialect.qualify(effSchema, table.getTableName());
            try (PreparedStatement stmt = targetConn.prepareStatement(seqSql)) {
                // The table argument is schema.table quoted by the dialect, which
                // pg_get_serial_sequence parses by identifier rules, while the column name is
                // passed literally.
                stmt.setString(1, targetDialect.qualify(effSchema, table.getTableName()));
                stmt.setString(2, col.getName());
                stmt.execute();
                logger.debug("Synchronized identity sequence for {}.{}: {}", table.getTableName(), col.getName(), seqSql);
            } catch (Exception ex) {
                // A failure for one column is logged at debug and the loop moves on to the next
                // identity column.
                logger.debug("Could not synchronize identity sequence for {}.{}: {}", table.getTableName(), col.getName(), ex.getMessage());
            }
        }
    }
}
