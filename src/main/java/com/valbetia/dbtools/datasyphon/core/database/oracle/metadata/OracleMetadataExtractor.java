/*
 * Reads Oracle table, column, constraint, index and comment metadata from the ALL_* data
 * dictionary views for one schema. When no schema can be resolved, the generic path of the base
 * class is used instead. A schema-wide scan runs a fixed sequence of bulk queries (tables,
 * columns, comments, primary and unique constraints, foreign keys, indexes) that all fill one map
 * of TableMetadata keyed by upper-case table name, so the column pass must run before any pass
 * that looks columns up. A single-table refresh repeats the same steps filtered by TABLE_NAME.
 * Progress goes to an optional listener per stage.
 */
package com.valbetia.dbtools.datasyphon.core.database.oracle.metadata;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.CharsetDetectorUtil;
import com.valbetia.dbtools.datasyphon.core.database.common.metadata.BaseMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.IndexMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle-specific metadata extractor.
 */
public class OracleMetadataExtractor extends BaseMetadataExtractor {

    /**
     * Upper-cases the schema resolved by the base class because the dictionary views store
     * unquoted identifiers in upper case and every query here compares OWNER by exact equality;
     * for example a configured "scott" becomes "SCOTT". A null result stays null so callers can
     * detect it and fall back to the generic extraction.
     */
    @Override
    protected String resolveSchema(Connection conn, ConnectionConfig config) {
        String s = super.resolveSchema(conn, config);
        return s != null ? s.toUpperCase() : null;
    }

    /**
     * Wraps the dictionary scan with timing and logging. When no schema can be resolved the whole
     * job, including exclude patterns and listener callbacks, goes to the base class.
     */
    @Override
    public List<TableMetadata> extractTables(Connection conn, ConnectionConfig config, String excludePatternStr, SchemaExtractor.SchemaExtractionListener listener) throws SQLException {
        String schema = resolveSchema(conn, config);
        if (schema == null) {
            return super.extractTables(conn, config, excludePatternStr, listener);
        }

        long startTime = System.currentTimeMillis();
        // The raw exclude string is parsed once so the table pass can test each name against the
        // list; the log line below shows "none" for a null or empty string.
        List<String> excludePatterns = SchemaExtractor.parsePatterns(excludePatternStr);

        ConsoleLogger.info(String.format("Scanning Oracle schema [%s] (Excluding patterns: %s)...",
                schema, (excludePatternStr != null && !excludePatternStr.isEmpty() ? excludePatternStr : "none")));

        // All dictionary work, including every listener callback, happens inside this call, so the
        // elapsed time logged afterwards covers the column, comment, constraint and index passes
        // as well as table discovery.
        List<TableMetadata> result = extractOracleTablesFast(conn, schema, excludePatterns, listener);
        long elapsed = System.currentTimeMillis() - startTime;

        ConsoleLogger.success(String.format("Discovered %d tables in %,d ms",
                result.size(), elapsed));

        return result;
    }

    /**
     * Builds the table list for one upper-case schema in stages that share tableMap. The table
     * stage decides which tables exist, and every later stage ignores dictionary rows whose table
     * is not in the map, so excluded tables never gain columns, keys or indexes. The table query
     * and the fallback column query let SQLException propagate; the comment, constraint,
     * foreign-key and index stages catch it, log it and leave the tables partly filled.
     */
    private List<TableMetadata> extractOracleTablesFast(Connection conn, String schema, List<String> excludePatterns, SchemaExtractor.SchemaExtractionListener listener) throws SQLException {
        // Keyed by upper-case table name so later dictionary rows can be matched
        // case-insensitively; insertion order follows the ORDER BY TABLE_NAME of the table query,
        // and the returned list keeps that order.
        Map<String, TableMetadata> tableMap = new LinkedHashMap<>();

        // Tables are collected in full first so that the total is known before the first progress
        // event; each entry holds the name and the row estimate as a string.
        List<String[]> rawTables = new ArrayList<>();
        int excludedCount = 0;

        String tableSql = "SELECT TABLE_NAME, NUM_ROWS FROM ALL_TABLES WHERE OWNER = ? ORDER BY TABLE_NAME";
        try (PreparedStatement ps = conn.prepareStatement(tableSql)) {
            // Asks the driver to fetch up to 1000 rows per round trip, which cuts network trips
            // for large schemas; the same hint is set on every bulk query below.
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    // getLong returns 0 for SQL NULL, so a table without optimizer statistics
                    // arrives with an estimate of 0.
                    long numRows = rs.getLong("NUM_ROWS");

                    // Excluded tables are only counted for the log message below; they never enter
                    // the map.
                    if (SchemaExtractor.isExcluded(tableName, excludePatterns)) {
                        excludedCount++;
                        continue;
                    }
                    rawTables.add(new String[]{tableName, String.valueOf(numRows)});
                }
            }
        }

        int total = rawTables.size();
        for (int i = 0; i < total; i++) {
            String[] raw = rawTables.get(i);
            String tableName = raw[0];
            // The parse always succeeds because the string was produced by String.valueOf on a
            // long.
            long numRows = Long.parseLong(raw[1]);

            TableMetadata tbl = new TableMetadata(schema, tableName);
            // Math.max clamps any negative estimate to zero.
            tbl.setEstimatedRowCount(Math.max(0, numRows));
            tableMap.put(tableName.toUpperCase(), tbl);

            if (listener != null) {
                // Progress is 1-based: with 3 tables the listener sees 1/3, 2/3 and 3/3, each
                // followed by the discovered table, which has no columns yet at this point.
                listener.onProgress(I18n.get("progress.stage.discovering"), i + 1, total, tableName);
                listener.onTableDiscovered(tbl);
            }
        }

        ConsoleLogger.info(String.format("Oracle Dictionary: Found %d tables (Excluded %d tables). Fetching column metadata...",
                tableMap.size(), excludedCount));

        // ALL_TAB_COLS is read here because it carries the VIRTUAL_COLUMN flag; HIDDEN_COLUMN =
        // 'NO' drops the system-generated hidden columns it would otherwise list. Ordering by
        // TABLE_NAME then COLUMN_ID keeps each table's rows together in declared column order,
        // which both the column lists and the change-of-table progress logic rely on.
        String colSql = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, VIRTUAL_COLUMN " +
                "FROM ALL_TAB_COLS WHERE OWNER = ? AND HIDDEN_COLUMN = 'NO' ORDER BY TABLE_NAME, COLUMN_ID";

        // Set only after the whole result set has been read; an SQLException from preparing,
        // executing or reading leaves it false and triggers the ALL_TAB_COLUMNS query below.
        boolean bulkColSuccess = false;
        try (PreparedStatement ps = conn.prepareStatement(colSql)) {
            // A 60 second timeout bounds this dictionary scan; the table query above has none.
            ps.setQueryTimeout(60);
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                String previousTableName = null;
                int colCompletedCount = 0;
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    // Rows for excluded tables, or for objects the table query did not return,
                    // find no entry and are skipped without touching the progress counters.
                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl == null) continue;

                    // A change of table name means the previous table's columns are complete, so
                    // its progress event and onTableUpdated fire here. For rows A, A, B the event
                    // for A (count 1) fires on the first B row, and B (count 2) is reported after
                    // the loop. A table with no column rows never gets an event, so the final
                    // count can stay below total.
                    if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                        colCompletedCount++;
                        if (listener != null) {
                            TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                            if (prevTbl != null) {
                                listener.onTableUpdated(prevTbl);
                            }
                        }
                    }
                    previousTableName = tName;

                    String colName = rs.getString("COLUMN_NAME");
                    String typeName = rs.getString("DATA_TYPE");
                    int colSize = rs.getInt("DATA_LENGTH");
                    int prec = rs.getInt("DATA_PRECISION");
                    int scale = rs.getInt("DATA_SCALE");
                    // Only "Y" in NULLABLE means nullable; "N", any other value or null yields a
                    // NOT NULL column.
                    boolean nullable = "Y".equalsIgnoreCase(rs.getString("NULLABLE"));
                    String virt = rs.getString("VIRTUAL_COLUMN");

                    int jdbcType = resolveOracleJdbcType(typeName);
                    // Precision wins over length when present: NUMBER(10,2) gives size 10 and
                    // scale 2, while VARCHAR2(50) has NULL DATA_PRECISION, which getInt returns as
                    // 0, so the size falls back to DATA_LENGTH 50.
                    ColumnMetadata col = new ColumnMetadata(colName, typeName, jdbcType,
                            prec > 0 ? prec : colSize, scale, nullable, null, null);
                    if ("YES".equalsIgnoreCase(virt)) {
                        col.setVirtualColumn(true);
                    }
                    tbl.getColumns().add(col);
                }
                // Fire final table progress event
                if (previousTableName != null) {
                    // The last table in the result set never triggers the change-of-name branch,
                    // so its event is sent here once the loop ends.
                    colCompletedCount++;
                    if (listener != null) {
                        TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                        listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                        if (lastTbl != null) {
                            listener.onTableUpdated(lastTbl);
                        }
                    }
                }
                bulkColSuccess = true;
            }
        } catch (SQLException e) {
            // The exception is swallowed here so that the fallback query can run next, and the
            // columns read so far are dropped because the fallback reads them all again.
            logger.warn("Fast bulk column extraction from ALL_TAB_COLS failed ({}), falling back to ALL_TAB_COLUMNS", e.getMessage());
            tableMap.values().forEach(t -> t.getColumns().clear());
        }

        // The fallback reads ALL_TAB_COLUMNS, which has no VIRTUAL_COLUMN or HIDDEN_COLUMN
        // columns, so no column is marked virtual on this path. It sets no query timeout and has
        // no catch, so an SQLException here leaves the method. The progress handling per table is
        // the same as in the first attempt.
        if (!bulkColSuccess) {
            String fbColSql = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE " +
                    "FROM ALL_TAB_COLUMNS WHERE OWNER = ? ORDER BY TABLE_NAME, COLUMN_ID";
            try (PreparedStatement ps = conn.prepareStatement(fbColSql)) {
                ps.setFetchSize(1000);
                ps.setString(1, schema);
                try (ResultSet rs = ps.executeQuery()) {
                    String previousTableName = null;
                    int colCompletedCount = 0;
                    while (rs.next()) {
                        String tName = rs.getString("TABLE_NAME");
                        TableMetadata tbl = tableMap.get(tName.toUpperCase());
                        if (tbl == null) continue;

                        if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                            colCompletedCount++;
                            if (listener != null) {
                                TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                                listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                                if (prevTbl != null) {
                                    listener.onTableUpdated(prevTbl);
                                }
                            }
                        }
                        previousTableName = tName;

                        String colName = rs.getString("COLUMN_NAME");
                        String typeName = rs.getString("DATA_TYPE");
                        int colSize = rs.getInt("DATA_LENGTH");
                        int prec = rs.getInt("DATA_PRECISION");
                        int scale = rs.getInt("DATA_SCALE");
                        boolean nullable = "Y".equalsIgnoreCase(rs.getString("NULLABLE"));

                        int jdbcType = resolveOracleJdbcType(typeName);
                        ColumnMetadata col = new ColumnMetadata(colName, typeName, jdbcType,
                                prec > 0 ? prec : colSize, scale, nullable, null, null);
                        tbl.getColumns().add(col);
                    }
                    // Fire final table progress event
                    if (previousTableName != null) {
                        // As in the first attempt, the final table is reported after the loop
                        // because no later row marks it complete.
                        colCompletedCount++;
                        if (listener != null) {
                            TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                            if (lastTbl != null) {
                                listener.onTableUpdated(lastTbl);
                            }
                        }
                    }
                }
            }
        }

        // Fetch Comments Bulk
        String dbCharset = getDatabaseCharset(conn);
        // Comments are read after the columns because column remarks can only be attached to
        // columns already present in each table; the character set read just before is passed to
        // the encoding repair step for every remark.
        extractOracleBulkComments(conn, schema, tableMap, dbCharset);

        // Fetch Primary Keys & Unique Constraints
        if (listener != null) {
            // The constraint stage opens with 0 of total and an empty table name so the listener
            // can switch its stage label before any table completes.
            listener.onProgress(I18n.get("progress.stage.constraints"), 0, total, "");
        }
        // Maps upper-case constraint name to its table for primary and unique constraints; it is
        // filled by the next query and consulted by the foreign-key stage.
        Map<String, String> pkConstraintToTableMap = new HashMap<>();
        // Primary and unique constraint columns are read together. Unique rows only feed the
        // constraint map and the progress events, while primary-key rows are recorded on the
        // table. Rows are ordered by table, then by position, so the columns of a composite key
        // arrive in key order.
        String pkSql = "SELECT cons.CONSTRAINT_NAME, cons.CONSTRAINT_TYPE, cols.TABLE_NAME, cols.COLUMN_NAME " +
                "FROM ALL_CONSTRAINTS cons JOIN ALL_CONS_COLUMNS cols ON cons.CONSTRAINT_NAME = cols.CONSTRAINT_NAME AND cons.OWNER = cols.OWNER " +
                "WHERE cons.OWNER = ? AND cons.CONSTRAINT_TYPE IN ('P', 'U') ORDER BY cols.TABLE_NAME, cols.POSITION";
        try (PreparedStatement ps = conn.prepareStatement(pkSql)) {
            ps.setQueryTimeout(60);
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                String previousTableName = null;
                int pkCompletedCount = 0;
                while (rs.next()) {
                    String cName = rs.getString("CONSTRAINT_NAME");
                    String cType = rs.getString("CONSTRAINT_TYPE");
                    String tName = rs.getString("TABLE_NAME");
                    if (cName != null && tName != null) {
                        // The map entry is stored before the table lookup, so constraints on
                        // excluded tables are still recorded.
                        pkConstraintToTableMap.put(cName.toUpperCase(), tName);
                    }
                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl == null) continue;

                    if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                        pkCompletedCount++;
                        if (listener != null) {
                            TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.constraints"), pkCompletedCount, total, previousTableName);
                            if (prevTbl != null) {
                                listener.onTableUpdated(prevTbl);
                            }
                        }
                    }
                    previousTableName = tName;

                    // Each primary-key column is appended to the table's key list and its
                    // ColumnMetadata is flagged; a key column that findColumn cannot locate only
                    // appears in the list.
                    if ("P".equalsIgnoreCase(cType)) {
                        String colName = rs.getString("COLUMN_NAME");
                        tbl.getPrimaryKeys().add(colName);
                        ColumnMetadata col = tbl.findColumn(colName);
                        if (col != null) {
                            col.setPrimaryKey(true);
                        }
                    }
                }
                // Fire final table progress event
                if (previousTableName != null) {
                    pkCompletedCount++;
                    if (listener != null) {
                        TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                        listener.onProgress(I18n.get("progress.stage.constraints"), pkCompletedCount, total, previousTableName);
                        if (lastTbl != null) {
                            listener.onTableUpdated(lastTbl);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // On failure tables keep whatever keys were read so far, and the remaining constraint
            // progress events are not sent.
            logger.warn("Fast bulk constraint extraction failed: {}", e.getMessage());
        }

        // Fetch Foreign Keys
        String fkSql = "SELECT cols.TABLE_NAME, cols.COLUMN_NAME, r_cons.TABLE_NAME AS PK_TABLE_NAME, cons.R_CONSTRAINT_NAME " +
                "FROM ALL_CONSTRAINTS cons " +
                "JOIN ALL_CONS_COLUMNS cols ON cons.CONSTRAINT_NAME = cols.CONSTRAINT_NAME AND cons.OWNER = cols.OWNER " +
                "LEFT JOIN ALL_CONSTRAINTS r_cons ON cons.R_CONSTRAINT_NAME = r_cons.CONSTRAINT_NAME AND cons.R_OWNER = r_cons.OWNER " +
                "WHERE cons.OWNER = ? AND cons.CONSTRAINT_TYPE = 'R' ORDER BY cols.TABLE_NAME";
        // The LEFT JOIN keeps foreign-key rows even when the referenced constraint cannot be
        // joined in ALL_CONSTRAINTS, in which case PK_TABLE_NAME is null. This stage sends no
        // progress events.
        try (PreparedStatement ps = conn.prepareStatement(fkSql)) {
            ps.setQueryTimeout(60);
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    String colName = rs.getString("COLUMN_NAME");
                    String pkTable = rs.getString("PK_TABLE_NAME");
                    String rConsName = rs.getString("R_CONSTRAINT_NAME");
                    // When the join gave no referenced table, the constraint map filled above is
                    // consulted for the referenced constraint; rows that still have no referenced
                    // table are dropped.
                    if (pkTable == null && rConsName != null) {
                        pkTable = pkConstraintToTableMap.get(rConsName.toUpperCase());
                    }
                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl != null && colName != null && pkTable != null) {
                        // The reference map is keyed by column name, so a column in two foreign
                        // keys keeps the table of the last row read, and every column of a
                        // composite key maps to the same referenced table.
                        tbl.getForeignKeyReferences().put(colName, pkTable);
                        ColumnMetadata col = tbl.findColumn(colName);
                        if (col != null) {
                            col.setForeignKey(true);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("Fast bulk foreign key extraction failed: {}", e.getMessage());
        }

        // Fetch Indexes
        if (listener != null) {
            // The index stage starts its progress at 0, just like the constraint stage.
            listener.onProgress(I18n.get("progress.stage.indexes"), 0, total, "");
        }
        // Only NORMAL, BITMAP and NORMAL/REV indexes are read, which leaves out function-based,
        // domain and other types. The NOT EXISTS drops any index named like a primary-key
        // constraint, which covers the index Oracle creates by default to enforce a key. Ordering
        // by COLUMN_POSITION keeps each index's columns in key order.
        String idxSql = "SELECT i.TABLE_NAME, i.INDEX_NAME, i.UNIQUENESS, c.COLUMN_NAME, c.COLUMN_POSITION " +
                "FROM ALL_INDEXES i " +
                "JOIN ALL_IND_COLUMNS c ON i.OWNER = c.INDEX_OWNER AND i.INDEX_NAME = c.INDEX_NAME " +
                "WHERE i.OWNER = ? " +
                "  AND i.INDEX_TYPE IN ('NORMAL', 'BITMAP', 'NORMAL/REV') " +
                "  AND NOT EXISTS (" +
                "      SELECT 1 FROM ALL_CONSTRAINTS cons " +
                "      WHERE cons.OWNER = i.OWNER AND cons.CONSTRAINT_TYPE = 'P' AND cons.CONSTRAINT_NAME = i.INDEX_NAME" +
                "  ) " +
                "ORDER BY i.TABLE_NAME, i.INDEX_NAME, c.COLUMN_POSITION";
        try (PreparedStatement ps = conn.prepareStatement(idxSql)) {
            ps.setQueryTimeout(60);
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                // Keyed by upper-case "TABLE.INDEX" because an index comes back once per column:
                // for an index EMP_IX on EMP with two columns, "EMP.EMP_IX" is created on the
                // first row and receives its second column on the next.
                Map<String, IndexMetadata> indexMap = new HashMap<>();
                String previousTableName = null;
                int idxCompletedCount = 0;
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    String idxName = rs.getString("INDEX_NAME");
                    boolean unique = "UNIQUE".equalsIgnoreCase(rs.getString("UNIQUENESS"));
                    String colName = rs.getString("COLUMN_NAME");

                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    // Rows without a table in the map, an index name or a column name are skipped
                    // before they can move the progress counters.
                    if (tbl == null || idxName == null || colName == null) continue;

                    if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                        idxCompletedCount++;
                        if (listener != null) {
                            TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.indexes"), idxCompletedCount, total, previousTableName);
                            if (prevTbl != null) {
                                listener.onTableUpdated(prevTbl);
                            }
                        }
                    }
                    previousTableName = tName;

                    String key = tName.toUpperCase() + "." + idxName.toUpperCase();
                    // The factory both builds the IndexMetadata and attaches it to the table, so
                    // each index is added to its table exactly once, in the order its first row
                    // arrives.
                    IndexMetadata im = indexMap.computeIfAbsent(key, k -> {
                        IndexMetadata newIm = new IndexMetadata(idxName, tbl.getTableName(), unique);
                        tbl.addIndex(newIm);
                        return newIm;
                    });
                    im.addColumn(colName);
                }
                // Fire final table progress event
                if (previousTableName != null) {
                    idxCompletedCount++;
                    if (listener != null) {
                        TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                        listener.onProgress(I18n.get("progress.stage.indexes"), idxCompletedCount, total, previousTableName);
                        if (lastTbl != null) {
                            listener.onTableUpdated(lastTbl);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("Fast bulk index extraction failed: {}", e.getMessage());
        }

        // The values are copied in map insertion order, which is the alphabetical order of the
        // table query.
        return new ArrayList<>(tableMap.values());
    }

    /**
     * Reloads one table's columns, keys, foreign keys, indexes and comments in place. All
     * previously loaded metadata is cleared before any other check, so both the base-class path
     * and the queries below start from an empty table. The column query decides the path: if it
     * fails or returns nothing the base class does the whole refresh; otherwise each later query
     * runs on its own and only logs on failure.
     */
    @Override
    public void refreshTableColumnsAndMetadata(Connection conn, ConnectionConfig config, TableMetadata table) throws SQLException {
        // A null table is ignored without any error.
        if (table == null) return;
        String tableName = table.getTableName();
        String schema = resolveSchema(conn, config);

        // Reset previously loaded metadata
        table.getColumns().clear();
        table.getPrimaryKeys().clear();
        table.getForeignKeyReferences().clear();
        table.getIndexes().clear();

        if (schema == null) {
            super.refreshTableColumnsAndMetadata(conn, config, table);
            return;
        }

        // 1. Fetch Columns
        String colSql = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, VIRTUAL_COLUMN " +
                "FROM ALL_TAB_COLS WHERE OWNER = ? AND TABLE_NAME = ? AND HIDDEN_COLUMN = 'NO' ORDER BY COLUMN_ID";

        boolean querySuccess = false;
        try (PreparedStatement ps = conn.prepareStatement(colSql)) {
            ps.setString(1, schema);
            // The name is upper-cased for the TABLE_NAME match, so a table whose dictionary name
            // is stored in mixed case returns no rows here and is refreshed through the base
            // class.
            ps.setString(2, tableName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String colName = rs.getString("COLUMN_NAME");
                    String typeName = rs.getString("DATA_TYPE");
                    int colSize = rs.getInt("DATA_LENGTH");
                    int prec = rs.getInt("DATA_PRECISION");
                    int scale = rs.getInt("DATA_SCALE");
                    boolean nullable = "Y".equalsIgnoreCase(rs.getString("NULLABLE"));
                    String virt = rs.getString("VIRTUAL_COLUMN");

                    int jdbcType = resolveOracleJdbcType(typeName);
                    ColumnMetadata col = new ColumnMetadata(colName, typeName, jdbcType,
                            prec > 0 ? prec : colSize, scale, nullable, null, null);
                    if ("YES".equalsIgnoreCase(virt)) {
                        col.setVirtualColumn(true);
                    }
                    table.getColumns().add(col);
                }
                // An empty result counts as a failure just like an exception does, so a table with
                // no visible columns takes the base-class path.
                querySuccess = !table.getColumns().isEmpty();
            }
        } catch (SQLException ex) {
            logger.debug("Single-table ALL_TAB_COLS query failed for {}: {}", tableName, ex.getMessage());
        }

        if (!querySuccess) {
            super.refreshTableColumnsAndMetadata(conn, config, table);
            return;
        }

        // Comments
        String dbCharset = getDatabaseCharset(conn);
        // Comments use single-table queries but the same blank filtering and encoding repair as
        // the schema-wide scan.
        extractOracleTableComments(conn, schema, table, dbCharset);

        // 2. Fetch Primary Keys
        String pkSql = "SELECT cols.COLUMN_NAME " +
                "FROM ALL_CONSTRAINTS cons JOIN ALL_CONS_COLUMNS cols ON cons.CONSTRAINT_NAME = cols.CONSTRAINT_NAME AND cons.OWNER = cols.OWNER " +
                "WHERE cons.OWNER = ? AND cons.TABLE_NAME = ? AND cons.CONSTRAINT_TYPE = 'P' ORDER BY cols.POSITION";
        try (PreparedStatement ps = conn.prepareStatement(pkSql)) {
            ps.setString(1, schema);
            ps.setString(2, tableName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String colName = rs.getString("COLUMN_NAME");
                    // Unlike the schema scan, this query selects primary keys only, so unique
                    // constraints play no part in a refresh.
                    table.getPrimaryKeys().add(colName);
                    ColumnMetadata col = table.findColumn(colName);
                    if (col != null) {
                        col.setPrimaryKey(true);
                    }
                }
            }
        } catch (SQLException ex) {
            logger.debug("Primary key query failed for {}: {}", tableName, ex.getMessage());
        }

        // 3. Fetch Foreign Keys
        String fkSql = "SELECT cols.COLUMN_NAME, r_cons.TABLE_NAME AS PK_TABLE " +
                "FROM ALL_CONSTRAINTS cons " +
                "JOIN ALL_CONS_COLUMNS cols ON cons.CONSTRAINT_NAME = cols.CONSTRAINT_NAME AND cons.OWNER = cols.OWNER " +
                "LEFT JOIN ALL_CONSTRAINTS r_cons ON cons.R_CONSTRAINT_NAME = r_cons.CONSTRAINT_NAME AND cons.R_OWNER = r_cons.OWNER " +
                "WHERE cons.OWNER = ? AND cons.TABLE_NAME = ? AND cons.CONSTRAINT_TYPE = 'R'";
        try (PreparedStatement ps = conn.prepareStatement(fkSql)) {
            ps.setString(1, schema);
            ps.setString(2, tableName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String colName = rs.getString("COLUMN_NAME");
                    String pkTable = rs.getString("PK_TABLE");
                    // Here a column is flagged as a foreign key even when the referenced table is
                    // unknown; only the entry in the reference map needs a non-null table.
                    if (pkTable != null) {
                        table.getForeignKeyReferences().put(colName, pkTable);
                    }
                    ColumnMetadata col = table.findColumn(colName);
                    if (col != null) {
                        col.setForeignKey(true);
                    }
                }
            }
        } catch (SQLException ex) {
            logger.debug("Foreign key query failed for {}: {}", tableName, ex.getMessage());
        }

        // 4. Fetch Indexes
        String idxSql = "SELECT i.INDEX_NAME, i.UNIQUENESS, c.COLUMN_NAME, c.COLUMN_POSITION " +
                "FROM ALL_INDEXES i " +
                "JOIN ALL_IND_COLUMNS c ON i.OWNER = c.INDEX_OWNER AND i.INDEX_NAME = c.INDEX_NAME " +
                "WHERE i.OWNER = ? AND i.TABLE_NAME = ? " +
                "  AND i.INDEX_TYPE IN ('NORMAL', 'BITMAP', 'NORMAL/REV') " +
                "  AND NOT EXISTS (" +
                "      SELECT 1 FROM ALL_CONSTRAINTS cons " +
                "      WHERE cons.OWNER = i.OWNER AND cons.CONSTRAINT_TYPE = 'P' AND cons.CONSTRAINT_NAME = i.INDEX_NAME" +
                "  ) " +
                "ORDER BY i.INDEX_NAME, c.COLUMN_POSITION";
        try (PreparedStatement ps = conn.prepareStatement(idxSql)) {
            ps.setString(1, schema);
            ps.setString(2, tableName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                // Keyed by upper-case index name; since rows are ordered by name and
                // COLUMN_POSITION, each index's columns are appended in key order.
                Map<String, IndexMetadata> indexMap = new LinkedHashMap<>();
                while (rs.next()) {
                    String idxName = rs.getString("INDEX_NAME");
                    boolean unique = "UNIQUE".equalsIgnoreCase(rs.getString("UNIQUENESS"));
                    String colName = rs.getString("COLUMN_NAME");

                    IndexMetadata idx = indexMap.computeIfAbsent(idxName.toUpperCase(), k -> {
                        IndexMetadata im = new IndexMetadata(idxName, table.getTableName(), unique);
                        table.addIndex(im);
                        return im;
                    });
                    idx.addColumn(colName);
                }
            }
        } catch (SQLException ex) {
            logger.debug("Index query failed for {}: {}", tableName, ex.getMessage());
        }
    }

    /**
     * Convert Oracle DATA_TYPE names to JDBC type constants.
     */
    private static int resolveOracleJdbcType(String typeName) {
        // Matching is by substring in a fixed order, and the order matters: VARCHAR2 and NVARCHAR2
        // must hit the VARCHAR test before the CHAR test, which would match them too, while CHAR
        // and NCHAR reach CHAR. DATE and every TIMESTAMP variant, such as "TIMESTAMP(6) WITH TIME
        // ZONE", give TIMESTAMP; NCLOB matches CLOB and BINARY_FLOAT matches FLOAT. Null or
        // anything unmatched, such as RAW or BINARY_DOUBLE, gives OTHER.
        if (typeName == null) return Types.OTHER;
        String u = typeName.toUpperCase();
        if (u.contains("VARCHAR")) return Types.VARCHAR;
        if (u.contains("CHAR")) return Types.CHAR;
        if (u.contains("NUMBER")) return Types.NUMERIC;
        if (u.contains("DATE") || u.contains("TIMESTAMP")) return Types.TIMESTAMP;
        if (u.contains("CLOB")) return Types.CLOB;
        if (u.contains("BLOB")) return Types.BLOB;
        if (u.contains("FLOAT")) return Types.FLOAT;
        return Types.OTHER;
    }

    private String getDatabaseCharset(Connection conn) {
        // Any exception, such as a missing view or privilege, is logged at debug level and yields
        // null, as does an empty result; the value is only passed on to the comment encoding
        // repair.
        String sql = "SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'";
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            if (rs.next()) return rs.getString(1);
        } catch (Exception ex) {
            logger.debug("Failed to read NLS_CHARACTERSET: {}", ex.getMessage());
        }
        return null;
    }

    private void extractOracleBulkComments(Connection conn, String schema, Map<String, TableMetadata> tableMap, String dbCharset) {
        // With no tables no comment could be attached, so both queries are skipped.
        if (tableMap.isEmpty()) return;

        // Bulk Table Comments
        String tabCommentSql = "SELECT TABLE_NAME, COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER = ? AND COMMENTS IS NOT NULL";
        // COMMENTS IS NOT NULL filters in SQL and blank text is dropped below; rows for objects
        // not in the map are ignored.
        try (PreparedStatement ps = conn.prepareStatement(tabCommentSql)) {
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    String comments = rs.getString("COMMENTS");
                    TableMetadata tbl = tName != null ? tableMap.get(tName.toUpperCase()) : null;
                    if (tbl != null && comments != null && !comments.isBlank()) {
                        tbl.setRemarks(CharsetDetectorUtil.repairEncoding(comments, dbCharset));
                    }
                }
            }
        } catch (SQLException ex) {
            logger.debug("Bulk table comment extraction from ALL_TAB_COMMENTS failed: {}", ex.getMessage());
        }

        // Bulk Column Comments
        String colCommentSql = "SELECT TABLE_NAME, COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS WHERE OWNER = ? AND COMMENTS IS NOT NULL";
        // Column comments attach only to columns already loaded, found through findColumn. Each of
        // the two queries has its own catch, so a failure in one keeps the other's results.
        try (PreparedStatement ps = conn.prepareStatement(colCommentSql)) {
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    String colName = rs.getString("COLUMN_NAME");
                    String comments = rs.getString("COMMENTS");
                    TableMetadata tbl = tName != null ? tableMap.get(tName.toUpperCase()) : null;
                    if (tbl != null && colName != null && comments != null && !comments.isBlank()) {
                        ColumnMetadata col = tbl.findColumn(colName);
                        if (col != null) {
                            col.setRemarks(CharsetDetectorUtil.repairEncoding(comments, dbCharset));
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.debug("Bulk column comment extraction from ALL_COL_COMMENTS failed: {}", ex.getMessage());
        }
    }

    /**
     * Per-table counterpart of the bulk comment step; the table name is upper-cased for the
     * TABLE_NAME match, just as in the refresh queries.
     */
    private void extractOracleTableComments(Connection conn, String schema, TableMetadata table, String dbCharset) {
        String upperTable = table.getTableName().toUpperCase();

        // Table Comments
        String tabCommentSql = "SELECT COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER = ? AND TABLE_NAME = ? AND COMMENTS IS NOT NULL";
        try (PreparedStatement ps = conn.prepareStatement(tabCommentSql)) {
            ps.setString(1, schema);
            ps.setString(2, upperTable);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, since the view holds one comment per owner and table
                // name.
                if (rs.next()) {
                    String comments = rs.getString("COMMENTS");
                    if (comments != null && !comments.isBlank()) {
                        table.setRemarks(CharsetDetectorUtil.repairEncoding(comments, dbCharset));
                    }
                }
            }
        } catch (SQLException ex) {
            logger.debug("Table comment query failed for {}: {}", table.getTableName(), ex.getMessage());
        }

        // Column Comments
        String colCommentSql = "SELECT COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS WHERE OWNER = ? AND TABLE_NAME = ? AND COMMENTS IS NOT NULL";
        try (PreparedStatement ps = conn.prepareStatement(colCommentSql)) {
            ps.setString(1, schema);
            ps.setString(2, upperTable);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String colName = rs.getString("COLUMN_NAME");
                    String comments = rs.getString("COMMENTS");
                    if (colName != null && comments != null && !comments.isBlank()) {
                        ColumnMetadata col = table.findColumn(colName);
                        if (col != null) {
                            col.setRemarks(CharsetDetectorUtil.repairEncoding(comments, dbCharset));
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.debug("Column comment query failed for {}: {}", table.getTableName(), ex.getMessage());
        }
    }
}
