/*
 * Provides the MySQL form of the shared dialect contract. It builds SQL text for identifiers,
 * upserts, table creation, comments, truncation and drops, and adds JDBC helpers that drop
 * objects, read object lists from information_schema and fetch DDL through SHOW CREATE. Most
 * builders start from inherited helpers such as qualify, escapeSqlLiteral, buildInsertStatement
 * and formatColumnDefinition and append MySQL syntax. Comments come either as one ALTER per
 * comment or as combined ALTER blocks capped by a UTF-8 byte limit, and usesCombinedCommentBlocks
 * reports that the combined form is available. The class keeps no mutable state.
 */
package com.valbetia.dbtools.datasyphon.core.database.mysql.dialect;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.BaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MySqlDialect extends BaseDialect {

    /** Upper bound in UTF-8 bytes for one combined comment ALTER TABLE block. */
    private static final int MAX_COMMENT_ALTER_BLOCK_BYTES = 48_000;

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    protected String formatIdentityClause(ColumnMetadata col) {
        // Identity and auto-increment columns both map to AUTO_INCREMENT; the column itself is not
        // read.
        return " AUTO_INCREMENT";
    }

    @Override
    protected String formatAutoIncrementClause(ColumnMetadata col) {
        return " AUTO_INCREMENT";
    }

    @Override
    public String generateIndexTargetClause(String targetSchema, String indexName) {
        // targetSchema is not used; only the quoted index name is emitted.
        return "INDEX " + quoteIdentifier(indexName);
    }

    @Override
    public void dropRoutineIfExists(Connection conn, String schema, String routineName) throws SQLException {
        if (schema != null && !schema.isBlank()) {
            // Switching the catalog is best effort, and any failure here is swallowed.
            try { conn.setCatalog(schema); } catch (Exception ignored) {}
        }
        try (Statement stmt = conn.createStatement()) {
            // The caller does not say which kind the routine is, so both a procedure and a
            // function of that name are dropped, and IF EXISTS lets the absent kind pass. A
            // failed DROP does not stop the other, and its exception is swallowed.
            try { stmt.execute("DROP PROCEDURE IF EXISTS " + qualify(schema, routineName)); } catch (Exception ignored) {}
            stmt.execute("DROP FUNCTION IF EXISTS " + qualify(schema, routineName));
        } catch (Exception ignored) {}
    }

    @Override
    public void dropViewIfExists(Connection conn, String schema, String viewName) throws SQLException {
        if (schema != null && !schema.isBlank()) {
            try { conn.setCatalog(schema); } catch (Exception ignored) {}
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("DROP VIEW IF EXISTS " + qualify(schema, viewName));
        } catch (Exception ignored) {}
    }

    @Override
    public void dropTriggerIfExists(Connection conn, String schema, String triggerName, String tableName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // tableName is not used, because MySQL names triggers per schema. Unlike the other
            // drop helpers, this one does not switch the catalog first.
            stmt.execute("DROP TRIGGER IF EXISTS " + qualify(schema, triggerName));
        } catch (Exception ignored) {}
    }

    @Override
    public void dropMaterializedViewIfExists(Connection conn, String schema, String viewName) throws SQLException {
        // MySqlDdlCleaner recreates materialized views as plain views, so they are dropped as
        // views.
        dropViewIfExists(conn, schema, viewName);
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // A null identifier gives an empty string rather than an empty pair of backticks. Other
        // input is trimmed before quoting.
        if (identifier == null) {
            return "";
        }
        // Embedded backticks are doubled so the identifier stays quoted
        return "`" + identifier.trim().replace("`", "``") + "`";
    }

    @Override
    protected String formatColumnDefinition(ColumnMetadata col, boolean forceNullable) {
        String baseDef = super.formatColumnDefinition(col, forceNullable);
        if (col.getRemarks() != null && !col.getRemarks().isBlank()) {
            // The remark is trimmed, escaped and appended as an inline COMMENT. The MODIFY COLUMN
            // clauses built further down restate this whole definition, so the comment is applied
            // again along with the column's type.
            return baseDef + " COMMENT '" + escapeSqlLiteral(col.getRemarks().trim()) + "'";
        }
        return baseDef;
    }

    @Override
    public String buildUpsertStatement(TableMetadata table, List<ColumnMetadata> insertCols, String targetSchema) {
        List<ColumnMetadata> pkCols = resolvePrimaryKeyColumns(table, insertCols);
        // Without key columns, ON DUPLICATE KEY has nothing to match, so null means no upsert
        // statement.
        if (pkCols.isEmpty()) return null;

        Set<String> pkSet = new HashSet<>();
        for (ColumnMetadata pk : pkCols) {
            // Names are uppercased with Locale.ROOT so that matching against insert columns
            // ignores case; key columns with a null name are skipped.
            if (pk.getName() != null) pkSet.add(pk.getName().toUpperCase(Locale.ROOT));
        }

        List<ColumnMetadata> updateCols = new ArrayList<>();
        for (ColumnMetadata col : insertCols) {
            String colKey = col.getName() != null ? col.getName().toUpperCase(Locale.ROOT) : "";
            if (!pkSet.contains(colKey)) {
                updateCols.add(col);
            }
        }

        StringBuilder sb = new StringBuilder(buildInsertStatement(table, insertCols, targetSchema));
        sb.append(" ON DUPLICATE KEY UPDATE ");
        if (updateCols.isEmpty()) {
            String firstPk = quoteIdentifier(pkCols.get(0).getName());
            // When every inserted column is a key column, a no-op assignment keeps the clause
            // valid and duplicates are left as they are. E.g. key id with columns (id) gives
            // UPDATE `id` = `id`.
            sb.append(firstPk).append(" = ").append(firstPk);
        } else {
            for (int i = 0; i < updateCols.size(); i++) {
                String qCol = quoteIdentifier(updateCols.get(i).getName());
                // VALUES(col) is the value the row would have inserted. E.g. columns id, name, age
                // with key id give `name` = VALUES(`name`), `age` = VALUES(`age`).
                sb.append(qCol).append(" = VALUES(").append(qCol).append(")");
                if (i < updateCols.size() - 1) sb.append(", ");
            }
        }
        return sb.toString();
    }

    @Override
    public String generateCreateTableDdl(TableMetadata table, String targetSchema) {
        StringBuilder sb = new StringBuilder(super.generateCreateTableDdl(table, targetSchema));
        // The storage engine, default charset and optional table comment are appended as table
        // options after the inherited statement.
        sb.append(" ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        if (table != null && table.getRemarks() != null && !table.getRemarks().isBlank()) {
            sb.append(" COMMENT='").append(escapeSqlLiteral(table.getRemarks().trim())).append("'");
        }
        return sb.toString();
    }

    @Override
    public List<String> generateCommentDdl(TableMetadata table, String targetSchema) {
        List<String> statements = new ArrayList<>();
        if (table == null) return statements;

        String qualifiedTable = qualify(targetSchema, table.getTableName());

        if (table.getRemarks() != null && !table.getRemarks().isBlank()) {
            // Each remark becomes its own ALTER statement: one COMMENT for the table, then one
            // MODIFY COLUMN per commented column. Columns without remarks produce nothing.
            statements.add("ALTER TABLE " + qualifiedTable + " COMMENT = '" + escapeSqlLiteral(table.getRemarks().trim()) + "'");
        }

        if (table.getColumns() != null) {
            for (ColumnMetadata col : table.getColumns()) {
                if (col.getRemarks() != null && !col.getRemarks().isBlank()) {
                    statements.add("ALTER TABLE " + qualifiedTable + " MODIFY COLUMN " + formatColumnDefinition(col));
                }
            }
        }
        return statements;
    }

    @Override
    public boolean usesCombinedCommentBlocks() {
        return true;
    }

    @Override
    public List<String> generateBatchedCommentDdl(TableMetadata table, String targetSchema) {
        if (table == null) {
            return Collections.emptyList();
        }
        List<String> clauses = new ArrayList<>();

        if (table.getRemarks() != null && !table.getRemarks().isBlank()) {
            clauses.add("COMMENT = '" + escapeSqlLiteral(table.getRemarks().trim()) + "'");
        }

        if (table.getColumns() != null) {
            for (ColumnMetadata col : table.getColumns()) {
                if (col.getRemarks() != null && !col.getRemarks().isBlank()) {
                    clauses.add("MODIFY COLUMN " + formatColumnDefinition(col));
                }
            }
        }

        if (clauses.isEmpty()) {
            // With no table or column remarks there is nothing to alter, so no statement is
            // produced.
            return Collections.emptyList();
        }

        String qualifiedTable = qualify(targetSchema, table.getTableName());
        if (clauses.size() == 1) {
            // A lone clause goes on one line with no multi-line block header.
            return List.of("ALTER TABLE " + qualifiedTable + " " + clauses.get(0));
        }

        List<String> blocks = new ArrayList<>();
        String header = "ALTER TABLE " + qualifiedTable + "\n  ";
        // Sizes are counted in UTF-8 bytes, not chars, because the cap is in bytes and a non-ASCII
        // remark takes more than one byte per char. The header is repeated at the start of every
        // block.
        int headerBytes = header.getBytes(StandardCharsets.UTF_8).length;
        StringBuilder current = new StringBuilder(header);
        int currentBytes = headerBytes;
        int countInBlock = 0;

        for (String clause : clauses) {
            // The four-byte separator goes only between clauses, never before the first clause of
            // a block.
            String piece = (countInBlock == 0 ? "" : ",\n  ") + clause;
            int pieceBytes = piece.getBytes(StandardCharsets.UTF_8).length;
            // A block is closed only when it already holds a clause and this piece would pass the
            // cap, so a single clause over the cap still forms its own block. E.g. with a cap of
            // 100, a 20-byte header and clauses of 50 and 40 bytes, the first reaches 70 and the
            // second would add 44, giving 114. So it opens a new block at 60, counted without the
            // separator.
            if (countInBlock > 0 && currentBytes + pieceBytes > MAX_COMMENT_ALTER_BLOCK_BYTES) {
                blocks.add(current.toString());
                current = new StringBuilder(header).append(clause);
                currentBytes = headerBytes + clause.getBytes(StandardCharsets.UTF_8).length;
                countInBlock = 1;
            } else {
                current.append(piece);
                currentBytes += pieceBytes;
                countInBlock++;
            }
        }
        if (countInBlock > 0) {
            // Clauses is non-empty here, so the last block always holds at least one clause and is
            // always flushed.
            blocks.add(current.toString());
        }
        return blocks;
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        return "TRUNCATE TABLE " + qualify(schema, tableName);
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        return "DROP TABLE IF EXISTS " + qualify(schema, tableName);
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        return "DROP INDEX " + quoteIdentifier(indexName) + " ON " + qualify(schema, tableName);
    }

    @Override
    public void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        // FOREIGN_KEY_CHECKS is a session variable, so this and the matching enable only affect
        // statements on this same connection. schema and tables are not read, and triggers stay
        // active.
        executeStatements(conn, Collections.singletonList("SET FOREIGN_KEY_CHECKS = 0;"));
    }

    @Override
    public void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        executeStatements(conn, Collections.singletonList("SET FOREIGN_KEY_CHECKS = 1;"));
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        List<String> views = new ArrayList<>();
        String sql = "SELECT table_name FROM information_schema.views WHERE table_schema = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // A blank schema falls back to the connection's current catalog; the same rule applies
            // in the other information_schema lookups.
            ps.setString(1, (schema != null && !schema.trim().isEmpty()) ? schema.trim() : conn.getCatalog());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) views.add(rs.getString(1));
            }
        }
        return views;
    }

    @Override
    public List<String> listTriggers(Connection conn, String schema) throws SQLException {
        List<String> trigs = new ArrayList<>();
        String sql = "SELECT trigger_name FROM information_schema.triggers WHERE trigger_schema = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema != null && !schema.trim().isEmpty()) ? schema.trim() : conn.getCatalog());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) trigs.add(rs.getString(1));
            }
        }
        return trigs;
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedRoutines(Connection conn, String schema) throws SQLException {
        List<DatabaseDialect.SchemaObject> routines = new ArrayList<>();
        String sql = "SELECT routine_name, routine_type FROM information_schema.routines WHERE routine_schema = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema != null && !schema.trim().isEmpty()) ? schema.trim() : conn.getCatalog());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // routine_type is PROCEDURE or FUNCTION, so callers can tell which kind to
                    // extract or drop.
                    routines.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return routines;
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        // Only the names are kept, so a procedure and a function sharing a name both appear in the
        // list.
        return listDetailedRoutines(conn, schema).stream()
                .map(DatabaseDialect.SchemaObject::name)
                .toList();
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        String showSql;
        // SHOW CREATE TABLE and VIEW return the DDL in column 2, while TRIGGER, PROCEDURE and
        // FUNCTION put sql_mode there and the DDL in column 3.
        int ddlColIndex = 2;
        if ("TABLE".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE TABLE " + qualify(schema, objectName);
        } else if ("VIEW".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE VIEW " + qualify(schema, objectName);
        } else if ("TRIGGER".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE TRIGGER " + qualify(schema, objectName);
            ddlColIndex = 3;
        } else if ("PROCEDURE".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE PROCEDURE " + qualify(schema, objectName);
            ddlColIndex = 3;
        } else if ("FUNCTION".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE FUNCTION " + qualify(schema, objectName);
            ddlColIndex = 3;
        } else if ("ROUTINE".equalsIgnoreCase(objectType)) {
            String routineType = null;
            String checkSql = "SELECT routine_type FROM information_schema.routines WHERE routine_schema = ? AND routine_name = ?";
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, (schema != null && !schema.trim().isEmpty()) ? schema.trim() : conn.getCatalog());
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        routineType = rs.getString(1);
                    }
                }
            } catch (SQLException e) {
                logger.debug("Failed querying routine_type for {}: {}", objectName, e.getMessage());
            }
            // If the lookup fails or finds no row, routineType stays null and PROCEDURE is
            // assumed. The recursive call always passes a concrete type, so it cannot loop.
            if ("FUNCTION".equalsIgnoreCase(routineType)) {
                return extractObjectDdl(conn, schema, objectName, "FUNCTION");
            } else {
                return extractObjectDdl(conn, schema, objectName, "PROCEDURE");
            }
        } else {
            return super.extractObjectDdl(conn, schema, objectName, objectType);
        }

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(showSql)) {
            if (rs.next()) {
                String ddl = rs.getString(ddlColIndex);
                if (ddl != null) {
                    // DEFINER is stripped with the same expression MySqlDdlCleaner uses, so
                    // extracted DDL no longer names the source account. A null DDL column is
                    // returned as null.
                    ddl = ddl.replaceAll("(?i)\\bDEFINER\\s*=\\s*(?:`[^`]+`|[^\\s@]+)(?:@(?:`[^`]+`|[^\\s]+))?", "");
                }
                return ddl;
            }
        } catch (SQLException e) {
            logger.warn("SHOW CREATE failed for {} {}: {}", objectType, objectName, e.getMessage());
        }

        // Reached when SHOW CREATE returns no row or fails; the inherited extraction is then tried
        // instead.
        return super.extractObjectDdl(conn, schema, objectName, objectType);
    }
}
