/*
 * Fills in MySQL-specific table and column metadata from information_schema.
 * populateFastEstimatedRowCounts reads estimated row counts and table comments for a whole schema
 * in one query. postProcessTableColumns works on one table: it fetches the table comment if it is
 * still missing and copies every non-blank column comment. Both first resolve the database name
 * through resolveMySqlSchema and do nothing when it yields null. Query failures are logged at
 * debug level and leave the metadata as it was, so these values are best effort.
 */
package com.valbetia.dbtools.datasyphon.core.database.mysql.metadata;

import com.valbetia.dbtools.datasyphon.core.database.common.metadata.BaseMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Metadata extractor for MySQL.
 * Reads estimated row counts and table/column comments from information_schema.
 */
public class MySqlMetadataExtractor extends BaseMetadataExtractor {

    @Override
    protected void populateFastEstimatedRowCounts(Connection conn, ConnectionConfig config, String schema, Map<String, TableMetadata> tableMap) {
        String dbName = resolveMySqlSchema(conn, config, schema);
        if (dbName == null) return;

        // Estimated row counts and table comments from information_schema
        String sql = "SELECT table_name, table_rows, table_comment FROM information_schema.tables WHERE table_schema = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, dbName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tName = rs.getString(1);
                    // The lookup upper-cases the table name, so tableMap must be keyed by
                    // upper-case names; rows for tables not in the map are ignored.
                    TableMetadata tbl = tName != null ? tableMap.get(tName.toUpperCase()) : null;
                    if (tbl != null) {
                        // table_rows is an estimate and can be NULL, for which getLong returns 0;
                        // Math.max also turns any negative value into 0.
                        tbl.setEstimatedRowCount(Math.max(0L, rs.getLong(2)));
                        String comment = rs.getString(3);
                        // Blank comments are skipped, so they never overwrite remarks that are
                        // already present.
                        if (comment != null && !comment.isBlank()) {
                            tbl.setRemarks(comment);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Fast estimated row count/comment query failed on MySQL: {}", ex.getMessage());
        }
    }

    @Override
    protected void postProcessTableColumns(Connection conn, ConnectionConfig config, String schema, TableMetadata table) {
        if (conn == null || table == null) return;

        String dbName = resolveMySqlSchema(conn, config, schema);
        if (dbName == null) return;

        // Fetch the table comment if it is not populated yet
        if (table.getRemarks() == null || table.getRemarks().isBlank()) {
            // Runs only while remarks are still empty, for example when the schema-wide query
            // failed or returned a blank comment for this table.
            String tblSql = "SELECT table_comment FROM information_schema.tables WHERE table_schema = ? AND table_name = ?";
            try (PreparedStatement ps = conn.prepareStatement(tblSql)) {
                ps.setString(1, dbName);
                ps.setString(2, table.getTableName());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String comment = rs.getString(1);
                        if (comment != null && !comment.isBlank()) {
                            table.setRemarks(comment);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Table comment query failed on MySQL for {}: {}", table.getTableName(), ex.getMessage());
            }
        }

        // Fetch column comments from information_schema
        String colSql = "SELECT column_name, column_comment FROM information_schema.columns WHERE table_schema = ? AND table_name = ?";
        // Column comments are read on every call; a column with a blank comment keeps its current
        // remarks, and names that findColumn cannot resolve are dropped.
        try (PreparedStatement ps = conn.prepareStatement(colSql)) {
            ps.setString(1, dbName);
            ps.setString(2, table.getTableName());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String colName = rs.getString(1);
                    String colComment = rs.getString(2);
                    if (colName != null && colComment != null && !colComment.isBlank()) {
                        ColumnMetadata col = table.findColumn(colName);
                        if (col != null) {
                            col.setRemarks(colComment);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Column comment query failed on MySQL for {}: {}", table.getTableName(), ex.getMessage());
        }
    }

    /**
     * Picks the database in this order: the configured database name, then the schema argument,
     * then the connection's current catalog. For example, a blank database name with schema "
     * sales " gives "sales". Returns null only when getCatalog throws or itself returns null.
     */
    private String resolveMySqlSchema(Connection conn, ConnectionConfig config, String schema) {
        if (config != null && config.getDatabaseName() != null && !config.getDatabaseName().isBlank()) {
            return config.getDatabaseName().trim();
        }
        if (schema != null && !schema.isBlank()) {
            return schema.trim();
        }
        try {
            return conn.getCatalog();
        } catch (Exception ignored) {
            return null;
        }
    }
}
