/*
 * Fills in SQL Server row-count estimates and table and column descriptions for tables the base
 * extractor has already collected. It reads them from SQL Server catalog views (sys.tables,
 * sys.partitions, sys.extended_properties, sys.columns). populateFastEstimatedRowCounts works over
 * a whole map of tables in two bulk queries. postProcessTableColumns queries one table at a time
 * and also sets its columns' remarks. Every query runs in its own try block and only logs failures
 * at debug level. A failed query therefore leaves the affected metadata unchanged and does not
 * stop the steps after it.
 */
package com.valbetia.dbtools.datasyphon.core.database.sqlserver.metadata;

import com.valbetia.dbtools.datasyphon.core.database.common.metadata.BaseMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;

public class SqlServerMetadataExtractor extends BaseMetadataExtractor {
    /**
     * Looks up each result row in tableMap by the upper-cased table name, so matches are found
     * only when the map is keyed by upper-case names. Rows for tables not in the map are ignored.
     */
    @Override
    protected void populateFastEstimatedRowCounts(
            java.sql.Connection conn,
            ConnectionConfig config,
            String schema,
            java.util.Map<String, TableMetadata> tableMap) {
        // index_id 0 is the heap and 1 is the clustered index. Summing only those partitions
        // counts each row once instead of once per nonclustered index. For example, partitions of
        // 400 and 600 rows on index 1 give 1000. A given schema limits the rows to its tables.
        String effSchema = (schema != null && !schema.isBlank()) ? schema.trim() : null;
        String sql = "SELECT t.name AS table_name, SUM(p.rows) AS total_rows " +
                     "FROM sys.tables t " +
                     "JOIN sys.partitions p ON t.object_id = p.object_id " +
                     "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                     "WHERE p.index_id IN (0, 1) " +
                     (effSchema != null ? "AND s.name = ? " : "") +
                     "GROUP BY t.name";
        try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            if (effSchema != null) ps.setString(1, effSchema);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tName = rs.getString("table_name");
                    TableMetadata tbl = tName != null ? tableMap.get(tName.toUpperCase()) : null;
                    if (tbl != null) {
                        // getLong returns 0 for a SQL NULL sum, and Math.max keeps the estimate
                        // from going below zero.
                        tbl.setEstimatedRowCount(Math.max(0, rs.getLong("total_rows")));
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Fast estimated row count query failed on SQL Server: {}", ex.getMessage());
        }

        // Extract table comments (descriptions)
        // class 1 with minor_id 0 selects descriptions attached to the table object itself rather
        // than to one of its columns. The schema clause and its single parameter are added
        // together, so placeholder 1 exists only when effSchema is set.
        String commentSql = "SELECT t.name AS table_name, CAST(ep.value AS NVARCHAR(MAX)) AS table_comment " +
                "FROM sys.extended_properties ep " +
                "INNER JOIN sys.tables t ON ep.major_id = t.object_id " +
                "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                "WHERE ep.class = 1 AND ep.minor_id = 0 AND ep.name = N'MS_Description'" +
                (effSchema != null ? " AND s.name = ?" : "");
        try (java.sql.PreparedStatement ps = conn.prepareStatement(commentSql)) {
            if (effSchema != null) ps.setString(1, effSchema);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tName = rs.getString("table_name");
                    String comment = rs.getString("table_comment");
                    TableMetadata tbl = tName != null ? tableMap.get(tName.toUpperCase()) : null;
                    // Blank descriptions are skipped so they never overwrite remarks that are
                    // already present.
                    if (tbl != null && comment != null && !comment.isBlank()) {
                        tbl.setRemarks(comment);
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Bulk table comment query failed on SQL Server: {}", ex.getMessage());
        }
    }

    /**
     * Schema resolution prefers the explicit schema argument and falls back to the table's own
     * schema. With neither, the queries match the table name in any schema.
     */
    @Override
    protected void postProcessTableColumns(java.sql.Connection conn,
                                           ConnectionConfig config,
                                           String schema,
                                           TableMetadata table) {
        if (conn == null || table == null) return;
        String effSchema = (schema != null && !schema.isBlank()) ? schema.trim()
                : (table.getSchema() != null && !table.getSchema().isBlank() ? table.getSchema().trim() : null);

        // Table-level comment
        String tblSql = "SELECT CAST(ep.value AS NVARCHAR(MAX)) AS table_comment " +
                "FROM sys.extended_properties ep " +
                "INNER JOIN sys.tables t ON ep.major_id = t.object_id " +
                "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                "WHERE ep.class = 1 AND ep.minor_id = 0 AND ep.name = N'MS_Description'" +
                " AND t.name = ?" +
                (effSchema != null ? " AND s.name = ?" : "");
        // Placeholder 1 is always the table name. Placeholder 2 is bound only when the schema
        // clause was appended above, which keeps the bindings in step with the SQL text.
        try (java.sql.PreparedStatement ps = conn.prepareStatement(tblSql)) {
            ps.setString(1, table.getTableName());
            if (effSchema != null) ps.setString(2, effSchema);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // Only the first returned description is used.
                if (rs.next()) {
                    String comment = rs.getString("table_comment");
                    if (comment != null && !comment.isBlank()) {
                        table.setRemarks(comment);
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Table comment query failed on SQL Server for {}: {}", table.getTableName(), ex.getMessage());
        }

        // Column-level comments
        String colSql = "SELECT c.name AS column_name, CAST(ep.value AS NVARCHAR(MAX)) AS col_comment " +
                "FROM sys.extended_properties ep " +
                "INNER JOIN sys.tables t ON ep.major_id = t.object_id " +
                "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                "INNER JOIN sys.columns c ON ep.major_id = c.object_id AND ep.minor_id = c.column_id " +
                "WHERE ep.class = 1 AND ep.minor_id > 0 AND ep.name = N'MS_Description'" +
                " AND t.name = ?" +
                (effSchema != null ? " AND s.name = ?" : "");
        try (java.sql.PreparedStatement ps = conn.prepareStatement(colSql)) {
            ps.setString(1, table.getTableName());
            if (effSchema != null) ps.setString(2, effSchema);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String colName = rs.getString("column_name");
                    String colComment = rs.getString("col_comment");
                    if (colName != null && colComment != null && !colComment.isBlank()) {
                        // Descriptions for columns that findColumn cannot resolve are dropped
                        // silently.
                        ColumnMetadata col = table.findColumn(colName);
                        if (col != null) {
                            col.setRemarks(colComment);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Column comment query failed on SQL Server for {}: {}", table.getTableName(), ex.getMessage());
        }
    }
}
