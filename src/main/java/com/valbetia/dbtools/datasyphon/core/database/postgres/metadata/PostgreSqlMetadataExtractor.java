/*
 * Fills in PostgreSQL-only details on top of BaseMetadataExtractor by querying pg_class,
 * pg_namespace and pg_attribute: bulk row-count estimates and table comments for a whole schema,
 * per-table comments with column identity flags and comments, and full table DDL text. A blank or
 * null schema is treated as public in the catalog queries. Every catalog query catches its own
 * failure and logs at debug, leaving whatever the base extraction already set. extractTableDdl
 * loads columns on demand, then joins table DDL, index statements and comment statements into one
 * string.
 */
package com.valbetia.dbtools.datasyphon.core.database.postgres.metadata;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.database.common.metadata.BaseMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * PostgreSQL metadata extractor.
 */
public class PostgreSqlMetadataExtractor extends BaseMetadataExtractor {

    @Override
    protected void populateFastEstimatedRowCounts(Connection conn, ConnectionConfig config, String schema,
                                                 Map<String, TableMetadata> tableMap) {
        if (schema == null || schema.isBlank()) {
            schema = "public";
        }
        // reltuples is the planner's stored estimate, so no table is scanned; relkind 'r' limits
        // the result to ordinary tables, leaving out views and partitioned parents.
        String sql = "SELECT c.relname, c.reltuples::bigint, pg_catalog.obj_description(c.oid, 'pg_class') AS table_comment " +
                "FROM pg_class c " +
                "JOIN pg_namespace n ON n.oid = c.relnamespace " +
                "WHERE n.nspname = ? AND c.relkind = 'r'";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tName = rs.getString(1);
                    // tableMap is keyed by upper-cased names, so catalog name orders is looked up
                    // as ORDERS; catalog tables with no map entry are ignored.
                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl != null) {
                        // A negative estimate, which PostgreSQL reports for a table that has never
                        // been analysed, is clamped to 0.
                        tbl.setEstimatedRowCount(Math.max(0, rs.getLong(2)));
                        String comment = rs.getString(3);
                        // A null or blank comment never overwrites remarks already on the table.
                        if (comment != null && !comment.isBlank()) {
                            tbl.setRemarks(comment);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Fast estimated row count query failed on PostgreSQL: {}", ex.getMessage());
        }
    }

    @Override
    protected void postProcessTableColumns(Connection conn, ConnectionConfig config, String schema, TableMetadata table) {
        if (conn == null || table == null) {
            return;
        }

        if (schema == null || schema.isBlank()) {
            schema = "public";
        }

        // Extract table-level comments
        String tblCommentSql = "SELECT pg_catalog.obj_description(c.oid, 'pg_class') " +
                "FROM pg_class c " +
                "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                "WHERE n.nspname = ? AND c.relname = ?";
        try (PreparedStatement ps = conn.prepareStatement(tblCommentSql)) {
            ps.setString(1, schema);
            // The table name is bound exactly as held in the metadata, without any case change.
            ps.setString(2, table.getTableName());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String tableComment = rs.getString(1);
                    if (tableComment != null && !tableComment.isBlank()) {
                        table.setRemarks(tableComment);
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Table comment extraction failed for PostgreSQL table {}: {}", table.getTableName(), ex.getMessage());
        }

        // attnum > 0 excludes system columns, so only user-visible columns are matched against the
        // metadata.
        String sql = "SELECT a.attname, a.attidentity, pg_catalog.col_description(c.oid, a.attnum) AS col_comment " +
                "FROM pg_attribute a " +
                "JOIN pg_class c ON a.attrelid = c.oid " +
                "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                "WHERE n.nspname = ? AND c.relname = ? AND a.attnum > 0 AND NOT a.attisdropped";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, table.getTableName());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String colName = rs.getString(1);
                    String attIdentity = rs.getString(2);
                    String colComment = rs.getString(3);

                    ColumnMetadata col = table.findColumn(colName);
                    if (col != null) {
                        // 'a' = ALWAYS, 'd' = BY DEFAULT
                        if ("a".equalsIgnoreCase(attIdentity)) {
                            col.setIdentity(true);
                            col.setAutoIncrement(true);
                            col.setIdentityGeneration("ALWAYS");
                        } else if ("d".equalsIgnoreCase(attIdentity)) {
                            col.setIdentity(true);
                            col.setAutoIncrement(true);
                            col.setIdentityGeneration("BY DEFAULT");
                        }

                        // Blank column comments are skipped, so existing column remarks survive.
                        if (colComment != null && !colComment.isBlank()) {
                            col.setRemarks(colComment);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Column attribute/comment extraction failed for table {}: {}", table.getTableName(), ex.getMessage());
        }
    }

    @Override
    public String extractTableDdl(Connection conn, ConnectionConfig config, TableMetadata tableMeta) throws SQLException {
        if (tableMeta == null) {
            // A missing table gives back an SQL comment line instead of throwing.
            return "-- No table metadata provided";
        }

        String schema = resolveSchema(conn, config);
        DatabaseDialect dialect = DatabaseDialectFactory.getDialect(config.getDatabaseType());

        // Columns are loaded only when the metadata has none yet, so already populated metadata is
        // used as it stands.
        if (tableMeta.getColumns() == null || tableMeta.getColumns().isEmpty()) {
            refreshTableColumnsAndMetadata(conn, config, tableMeta);
        }

        String ddl = dialect.generateCreateTableDdl(tableMeta, schema);
        // Output starting with -- is treated as a message from the generator and returned
        // unchanged, without cleaning, index statements or comment statements.
        if (ddl != null && !ddl.startsWith("--")) {
            ddl = DdlCleaner.cleanDdl(ddl);

            if (tableMeta.getIndexes() != null && !tableMeta.getIndexes().isEmpty()) {
                List<String> idxDdls = dialect.generateCreateIndexDdl(tableMeta, schema);
                if (!idxDdls.isEmpty()) {
                    StringBuilder sb = new StringBuilder(ddl);
                    // The index statements come back without terminators; with two of them the
                    // section is the header -- Table Indexes (2) followed by each statement ending
                    // in a semicolon and newline.
                    sb.append("\n\n-- Table Indexes (").append(idxDdls.size()).append(")\n");
                    for (String idx : idxDdls) {
                        sb.append(idx).append(";\n");
                    }
                    ddl = sb.toString();
                }
            }
            // Comment statements are appended last, after the table and index DDL.
            ddl = appendCommentDdlSection(ddl, dialect, tableMeta, schema);
        }
        return ddl;
    }
}
