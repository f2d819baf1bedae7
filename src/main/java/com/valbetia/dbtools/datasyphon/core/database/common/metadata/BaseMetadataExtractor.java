/*
 * Builds table metadata for a schema from standard JDBC DatabaseMetaData calls and produces a
 * CREATE TABLE script for one table. extractTables resolves the catalog and schema and lists TABLE
 * objects not matching the exclude patterns. For each table it then loads columns, runs the column
 * hook, and loads primary keys, foreign keys and indexes, in that order;
 * refreshTableColumnsAndMetadata repeats that sequence for one table after clearing it. Subclasses
 * change behaviour through resolveSchema and the two empty hooks. extractTableDdl asks the dialect
 * for native DDL, falls back to generating it from the metadata, then appends index and comment
 * statements.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.metadata;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.IndexMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic JDBC-based metadata explorer used as the standard fallback extraction path
 * for any classic relational database.
 * <p>
 * Performs catalog and structure extraction using standard JDBC
 * {@link DatabaseMetaData} mechanisms. Handles:
 * <ul>
 *   <li>Table discovery.</li>
 *   <li>Column discovery with native structural metadata properties.</li>
 *   <li>Primary/Foreign key mapping structures.</li>
 *   <li>Indexes and table DDL generation.</li>
 *   <li>Overridable hooks for vendor-specific row count estimation and column post-processing.</li>
 * </ul>
 */
public class BaseMetadataExtractor implements MetadataExtractor {

    /** Standard system logging channel. */
    protected static final Logger logger = LoggerFactory.getLogger(BaseMetadataExtractor.class);

    /**
     * Entry point for a whole-schema scan: it times the call, logs the effective schema and
     * exclude text, and hands the work to extractGenericTables, so subclasses that override that
     * method or resolveSchema still get the logging and timing.
     */
    @Override
    public List<TableMetadata> extractTables(Connection conn, ConnectionConfig config, String excludePatternStr, SchemaExtractor.SchemaExtractionListener listener) throws SQLException {
        long startTime = System.currentTimeMillis();
        // The connection's current catalog is passed unchanged to every metadata call; the schema
        // comes from resolveSchema, where null means no schema filter.
        String catalog = conn.getCatalog();
        String schema = resolveSchema(conn, config);

        List<String> excludePatterns = SchemaExtractor.parsePatterns(excludePatternStr);

        // A null schema is shown as DEFAULT and a null or empty exclude string as none; this only
        // changes the log text, not the scan.
        ConsoleLogger.info(String.format(
                "Scanning schema [%s] (Excluding patterns: %s)...",
                schema != null ? schema : "DEFAULT",
                (excludePatternStr == null || excludePatternStr.isEmpty()) ? "none" : excludePatternStr
        ));

        List<TableMetadata> result = extractGenericTables(conn, config, catalog, schema, excludePatterns, listener);

        // The elapsed time covers discovery plus the full per-table structure loading, because
        // extractGenericTables finishes every table before it returns.
        long elapsed = System.currentTimeMillis() - startTime;
        ConsoleLogger.success(String.format("Discovered %d tables in %,d ms", result.size(), elapsed));

        return result;
    }

    /**
     * Resolves which natural database schema namespace to query.
     *
     * @param conn   the database connection
     * @param config configuration parameters carrying schema overrides
     * @return the effective database namespace, or {@code null} for JDBC wildcard scanning
     */
    protected String resolveSchema(Connection conn, ConnectionConfig config) {
        // Only an override with visible characters is used, and it is trimmed: "  HR " gives "HR",
        // while null, "" or "   " give null, which JDBC metadata calls treat as no schema filter.
        return (config.getSchemaName() != null && !config.getSchemaName().trim().isEmpty())
                ? config.getSchemaName().trim() : null;
    }

    /**
     * Default generic extraction loop across standard tables.
     * <p>
     * Queries JDBC for tables matching the active schema and populates them with
     * columns, primary keys, foreign keys, and indexes.
     *
     * @param conn            active connection
     * @param config          connection configuration
     * @param catalog         catalog filter
     * @param schema          schema filter
     * @param excludePatterns patterns to skip
     * @param listener        monitor notifier
     * @return a complete ordered list of table metadata snapshots
     * @throws SQLException on metadata API errors
     */
    protected List<TableMetadata> extractGenericTables(Connection conn, ConnectionConfig config, String catalog, String schema, List<String> excludePatterns, SchemaExtractor.SchemaExtractionListener listener) throws SQLException {
        List<TableMetadata> result = new ArrayList<>();
        DatabaseMetaData meta = conn.getMetaData();

        // Only objects the driver reports as TABLE are listed, so views and other object types
        // never reach the result.
        String[] types = {"TABLE"};
        // Insertion-ordered map keyed by the upper-cased name, so the result follows the driver's
        // getTables order. Names that differ only in case, or the same name in several schemas
        // when no schema filter is set, collapse to one entry; the later row replaces the value
        // but keeps the first row's position.
        Map<String, TableMetadata> tableMap = new LinkedHashMap<>();

        try (ResultSet rs = meta.getTables(catalog, schema, "%", types)) {
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String tableSchema = rs.getString("TABLE_SCHEM");
                String remarks = rs.getString("REMARKS");

                // Excluded names are dropped before any further metadata query, so they cost no
                // per-table lookups and are not counted in the progress total.
                if (SchemaExtractor.isExcluded(tableName, excludePatterns)) {
                    continue;
                }

                // The schema reported by the driver wins; the resolved schema is used only when
                // the driver returns null for TABLE_SCHEM.
                TableMetadata tbl = new TableMetadata(tableSchema != null ? tableSchema : schema, tableName);
                tbl.setRemarks(remarks);
                tableMap.put(tableName.toUpperCase(), tbl);
            }
        }

        // Called once, after all tables are known and before any per-table query, so an override
        // can fill row counts for the whole map in one pass; the default does nothing.
        populateFastEstimatedRowCounts(conn, config, schema, tableMap);

        int total = tableMap.size();
        // The counter starts at 1 and advances only when a listener is present, so with three
        // tables the listener sees 1/3, 2/3 and 3/3, each before that table's structure is loaded.
        int idx = 1;
        for (TableMetadata table : tableMap.values()) {
            if (listener != null) {
                listener.onProgress(I18n.get("progress.stage.structure"), idx++, total, table.getTableName());
            }

            // Columns must be loaded first: the hook and the key extractors look columns up by
            // name to flag them, and a flag is silently skipped for a column that is not yet
            // present. The filter used is the table's own schema, so with no schema configured a
            // same-named table in another schema does not add its columns, keys or indexes.
            extractColumns(meta, catalog, table.getSchema(), table);
            postProcessTableColumns(conn, config, table.getSchema(), table);

            // Primary keys are extracted before indexes because extractIndexes reads the table's
            // primary key list to decide which index to skip.
            extractPrimaryKeys(meta, catalog, table.getSchema(), table);
            extractForeignKeys(meta, catalog, table.getSchema(), table);
            extractIndexes(meta, catalog, table.getSchema(), table);

            result.add(table);
            if (listener != null) {
                // The listener hears about a table only after all its structure is loaded, and in
                // the same order as the result list.
                listener.onTableDiscovered(table);
            }
        }

        return result;
    }

    /**
     * Optional hook for fetching estimated row counts via database statistics.
     *
     * @param conn     source connection
     * @param config   connection configuration
     * @param schema   namespace owner
     * @param tableMap map of collected table instances keyed by uppercase name
     */
    protected void populateFastEstimatedRowCounts(Connection conn, ConnectionConfig config, String schema, Map<String, TableMetadata> tableMap) {
    }

    /**
     * Optional hook used by vendor-aware subclasses to reconcile catalog metadata
     * details like native virtual column markers and auto-generation statuses.
     *
     * @param conn   source connection
     * @param config connection configuration
     * @param schema namespace owner
     * @param table  table being populated
     */
    protected void postProcessTableColumns(Connection conn, ConnectionConfig config, String schema, TableMetadata table) {
        // No-op by default.
    }

    /**
     * Refreshes and reconciles physical structure field sets for a single table.
     * <p>
     * Clears active columns, keys and indexes, and re-extracts them from the
     * database metadata.
     *
     * @param conn   active source connection
     * @param config connection configuration
     * @param table  metadata stub to update
     * @throws SQLException on extraction failures
     */
    @Override
    public void refreshTableColumnsAndMetadata(Connection conn, ConnectionConfig config, TableMetadata table) throws SQLException {
        // A null table is ignored rather than rejected.
        if (table == null) {
            return;
        }
        String catalog = conn.getCatalog();
        String schema = resolveSchema(conn, config);
        // With no schema configured, the table's own schema keeps same-named tables in other
        // schemas out of the lookups.
        if (schema == null) schema = table.getSchema();
        // All four collections are emptied first so that a repeated refresh replaces entries
        // rather than appending them. The extraction order then matches extractGenericTables, so
        // column flags and index filtering behave the same.
        table.getColumns().clear();
        table.getPrimaryKeys().clear();
        table.getForeignKeyReferences().clear();
        table.getIndexes().clear();

        DatabaseMetaData meta = conn.getMetaData();
        extractColumns(meta, catalog, schema, table);
        postProcessTableColumns(conn, config, schema, table);
        extractPrimaryKeys(meta, catalog, schema, table);
        extractForeignKeys(meta, catalog, schema, table);
        extractIndexes(meta, catalog, schema, table);
    }

    /**
     * Extracts field structures from table column catalog lists.
     *
     * @param meta    database metadata context
     * @param catalog catalog namespace
     * @param schema  schema owner namespace
     * @param table   target table structure holder
     */
    protected void extractColumns(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        // One row per column; the "%" pattern requests every column of the named table, under the
        // same catalog and resolved schema filter used for table listing.
        try (ResultSet rs = meta.getColumns(catalog, schema, table.getTableName(), "%")) {
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                String typeName = rs.getString("TYPE_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                // getInt returns 0 when the driver reports SQL NULL, so a missing size or scale
                // reaches ColumnMetadata as 0 rather than null.
                int colSize = rs.getInt("COLUMN_SIZE");
                int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                int nullable = rs.getInt("NULLABLE");
                String defVal = rs.getString("COLUMN_DEF");
                String remarks = rs.getString("REMARKS");

                // Nullability is true only for columnNullable; a driver answer of
                // columnNullableUnknown becomes false, the same as columnNoNulls.
                ColumnMetadata col = new ColumnMetadata(
                        colName,
                        typeName,
                        dataType,
                        colSize,
                        decimalDigits,
                        nullable == DatabaseMetaData.columnNullable,
                        defVal,
                        remarks
                );

                // Check for generated / virtual columns via modern JDBC fields
                try {
                    String isGen = rs.getString("IS_GENERATEDCOLUMN"); // returns "YES" or "NO"
                    if ("YES".equalsIgnoreCase(isGen)) {
                        col.setVirtualColumn(true);
                    }
                } catch (Exception ignored) {
                    // Some drivers don't support IS_GENERATEDCOLUMN
                }

                // Check auto-increment status
                try {
                    // Same pattern as the generated-column probe: any failure to read
                    // IS_AUTOINCREMENT leaves the flag at its default, and the column is still
                    // added.
                    String isAuto = rs.getString("IS_AUTOINCREMENT");
                    if ("YES".equalsIgnoreCase(isAuto)) {
                        col.setAutoIncrement(true);
                    }
                } catch (Exception ignored) {
                }

                // Heuristic detection from default values if JDBC metadata is missing it
                if (!col.isVirtualColumn() && defVal != null) {
                    // Worked case: a default of " GENERATED ALWAYS AS (a+b) " trims and lowercases
                    // to "generated always as (a+b)" and marks the column virtual, while a default
                    // such as "0" leaves it unchanged. The check is skipped when the JDBC flag has
                    // already set it.
                    String lowerDef = defVal.trim().toLowerCase();
                    if (lowerDef.startsWith("generated always as") || lowerDef.startsWith("as (") || lowerDef.startsWith("as(")) {
                        col.setVirtualColumn(true);
                    }
                }

                // Columns are appended in result-set order, which JDBC defines by ordinal position
                // within the table.
                table.getColumns().add(col);
            }
        } catch (SQLException e) {
            // A failed column query is logged and swallowed. The table keeps whatever columns were
            // read before the failure, possibly none, and the other extractors still run.
            logger.warn("Failed to extract columns for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    /**
     * Extracts primary key mapping rules for target table.
     *
     * @param meta    database metadata context
     * @param catalog catalog namespace
     * @param schema  schema namespace
     * @param table   target table structure
     */
    protected void extractPrimaryKeys(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        // Each returned row is one key column, so a composite key adds several entries to the list
        // in result-set order.
        try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, table.getTableName())) {
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                if (colName != null) {
                    table.getPrimaryKeys().add(colName);
                    // The column flag is set only when extractColumns has already loaded that
                    // column; the name is recorded in the key list either way.
                    ColumnMetadata col = table.findColumn(colName);
                    if (col != null) {
                        col.setPrimaryKey(true);
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed to extract primary keys for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    /**
     * Extracts foreign key maps and annotates columns.
     *
     * @param meta    database metadata context
     * @param catalog catalog namespace
     * @param schema  schema namespace
     * @param table   target table structure
     */
    protected void extractForeignKeys(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        try (ResultSet rs = meta.getImportedKeys(catalog, schema, table.getTableName())) {
            while (rs.next()) {
                String fkCol = rs.getString("FKCOLUMN_NAME");
                String pkTable = rs.getString("PKTABLE_NAME");
                if (fkCol != null && pkTable != null) {
                    // The map goes from local column to referenced table only, and rows with
                    // either name null are ignored. If one column appears in several foreign keys,
                    // the last row read overwrites the earlier referenced table.
                    table.getForeignKeyReferences().put(fkCol, pkTable);
                    ColumnMetadata col = table.findColumn(fkCol);
                    if (col != null) {
                        col.setForeignKey(true);
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed to extract foreign keys for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    /**
     * Extracts index definitions and their columns for the target table.
     *
     * @param meta    database metadata context
     * @param catalog catalog namespace
     * @param schema  schema namespace
     * @param table   target table structure
     */
    protected void extractIndexes(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        // unique=false asks for all indexes, not only unique ones, and approximate=false asks for
        // exact values; the rows arrive one per index column.
        try (ResultSet rs = meta.getIndexInfo(catalog, schema, table.getTableName(), false, false)) {
            Map<String, IndexMetadata> indexMap = new LinkedHashMap<>();
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                // Rows without an index name, such as the statistics row JDBC may report, are
                // skipped.
                if (indexName == null) {
                    continue;
                }

                // Skip an index named like the single primary key column
                if (table.getPrimaryKeys().size() == 1 && indexName.equalsIgnoreCase(table.getPrimaryKeys().get(0))) {
                    continue;
                }

                boolean nonUnique = rs.getBoolean("NON_UNIQUE");
                String colName = rs.getString("COLUMN_NAME");

                if (colName == null) {
                    continue;
                }

                // Rows are grouped by the upper-cased index name. The first row of an index
                // creates it, fixes its uniqueness from that row's NON_UNIQUE and registers it on
                // the table at once; later rows only add columns. For example, rows (IX_A, COL1)
                // and (ix_a, COL2) give one index IX_A over COL1, COL2.
                IndexMetadata idx = indexMap.computeIfAbsent(indexName.toUpperCase(), k -> {
                    IndexMetadata im = new IndexMetadata(indexName, table.getTableName(), !nonUnique);
                    table.addIndex(im);
                    return im;
                });

                idx.addColumn(colName);
            }
        } catch (SQLException e) {
            // A failure leaves any indexes already registered on the table in place, since each
            // one is added when it is first seen.
            logger.warn("Failed to extract indexes for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    /**
     * Standard implementation of explicit database DDL generation.
     * <p>
     * Tries the dialect's native DDL extraction first and falls back to generating
     * the DDL from the table metadata through the dialect.
     *
     * @param conn      active source connection
     * @param config    connection configuration
     * @param tableMeta auxiliary table definitions
     * @return the active physical DDL creation script, or a reason fallback
     * @throws SQLException on metadata failures
     */
    @Override
    public String extractTableDdl(Connection conn, ConnectionConfig config, TableMetadata tableMeta) throws SQLException {
        // Null metadata yields a comment line instead of an exception; the leading "--" is the
        // same marker used below to mean no usable DDL.
        if (tableMeta == null) return "-- No table metadata provided";

        // The dialect is chosen from the configured database type, independently of which
        // extractor subclass is running.
        DatabaseDialect dialect = DatabaseDialectFactory.getDialect(config.getDatabaseType());
        String schema = resolveSchema(conn, config);
        String tableName = tableMeta.getTableName();

        String ddl = null;
        // Any exception from native extraction, not only SQLException, is logged at debug level
        // and treated as no result, so control falls through to generation.
        try {
            ddl = dialect.extractObjectDdl(conn, schema, tableName, "TABLE");
        } catch (Exception ex) {
            logger.debug("Native DDL extraction failed for table {}: {}", tableName, ex.getMessage());
        }

        // Generate DDL from metadata if native extraction yielded nothing usable
        if (ddl == null || ddl.isBlank() || ddl.startsWith("--")) {
            // Generation needs the column list, so a table with no columns is refreshed from the
            // database first, and an SQLException from that refresh reaches the caller. A table
            // that already has columns is used as is, without re-reading its keys or indexes.
            if (tableMeta.getColumns() == null || tableMeta.getColumns().isEmpty()) {
                refreshTableColumnsAndMetadata(conn, config, tableMeta); // Sync structure
            }
            // Generated DDL may itself start with "--"; in that case it is returned below without
            // cleaning or appended sections.
            ddl = dialect.generateCreateTableDdl(tableMeta, schema);
        }

        // Index and comment sections are added only to real DDL, after cleaning, so the cleanup
        // sees only the table statement.
        if (ddl != null && !ddl.startsWith("--")) {
            ddl = DdlCleaner.cleanDdl(ddl);
            
            // APPEND INDEXES
            if (tableMeta.getIndexes() != null && !tableMeta.getIndexes().isEmpty()) {
                // Indexes come from tableMeta, so they appear only if this metadata was populated
                // earlier. With two statements, the output gains a blank line, the header "--
                // Table Indexes (2)", and each statement followed by ";" and a newline.
                List<String> idxDdls = dialect.generateCreateIndexDdl(tableMeta, schema);
                if (!idxDdls.isEmpty()) {
                    StringBuilder sb = new StringBuilder(ddl);
                    sb.append("\n\n-- Table Indexes (").append(idxDdls.size()).append(")\n");
                    for (String idx : idxDdls) {
                        sb.append(idx).append(";\n");
                    }
                    ddl = sb.toString();
                }
            }

            // APPEND DEDICATED COMMENT SECTION (all platforms except MySQL)
            if (dialect.getDatabaseType() != DatabaseType.MYSQL) {
                // Comment statements are appended for every dialect type except MySQL, after the
                // index section.
                ddl = appendCommentDdlSection(ddl, dialect, tableMeta, schema);
            }
        }

        return ddl;
    }

    /**
     * Appends a section of table and column comment statements to the DDL, if any exist.
     */
    protected String appendCommentDdlSection(String ddl, DatabaseDialect dialect, TableMetadata tableMeta, String schema) {
        // The dialect's list is used as returned: null or empty passes the DDL through untouched.
        // Otherwise a counted header is appended, followed by one statement per line, each ending
        // in ";".
        List<String> commentDdls = dialect.generateCommentDdl(tableMeta, schema);
        if (commentDdls != null && !commentDdls.isEmpty()) {
            StringBuilder sb = new StringBuilder(ddl);
            sb.append("\n\n-- Table & Column Comments (").append(commentDdls.size()).append(")\n");
            for (String commentSql : commentDdls) {
                sb.append(commentSql).append(";\n");
            }
            return sb.toString();
        }
        return ddl;
    }
}
