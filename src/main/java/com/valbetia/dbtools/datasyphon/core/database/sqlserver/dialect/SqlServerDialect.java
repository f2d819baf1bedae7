/*
 * Turns the shared dialect operations into SQL Server T-SQL: bracket-quoted names, column types,
 * extended-property descriptions, MERGE upserts and catalog queries against the sys views. The DDL
 * builders only return strings and leave execution to the caller. The connection-based methods
 * either run statements directly or run parameterized catalog queries. listViews and
 * listProceduresAndFunctions reuse the detailed listings and keep only the names. Helpers the
 * class calls but does not define (qualify, escapeSqlLiteral, resolvePrimaryKeyColumns,
 * findColumnIndex, executeStatements and the inherited fallbacks) come from BaseDialect.
 */
package com.valbetia.dbtools.datasyphon.core.database.sqlserver.dialect;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.BaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * SQL Server-specific implementation of {@link DatabaseDialect}.
 * <p>
 * Covers SQL Server syntax:
 * - Bracketed identifier quoting (e.g. {@code [TABLE_NAME]}).
 * - {@code IDENTITY(1,1)} identity definition.
 * - Table and column extended properties ({@code sp_addextendedproperty} / {@code sp_updateextendedproperty}).
 * - {@code MERGE} UPSERT and constraint/trigger disabling
 *   with NOCHECK CONSTRAINT ALL / DISABLE TRIGGER ALL on schema-qualified names.
 * - Catalog listings (views, triggers, sequences, routines).
 */
public class SqlServerDialect extends BaseDialect {


    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.SQL_SERVER;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        if (identifier == null) return "";
        // The identifier is trimmed and each closing bracket is doubled so it cannot end the
        // quoted name early, e.g. " a]b " becomes "[a]]b]". A null identifier gives an empty
        // string, not "[]".
        return "[" + identifier.trim().replace("]", "]]") + "]";
    }

    @Override
    protected String formatIdentityClause(ColumnMetadata col) {
        // Every identity column gets seed 1 and increment 1, whatever the column metadata says.
        return " IDENTITY(1,1)";
    }

    @Override
    protected String formatVirtualColumnDefinition(ColumnMetadata col, String def) {
        StringBuilder sb = new StringBuilder();
        sb.append(quoteIdentifier(col.getName()));
        // There are three cases. A definition already starting with "as " or "as(" (any case) is
        // appended as is. Anything else non-empty gets " AS " and is wrapped in parentheses unless it
        // already starts with one, so "x+1" and "(x+1)" both become "[col] AS (x+1)". An empty
        // definition leaves just the quoted name.
        if (def.toLowerCase().startsWith("as ") || def.toLowerCase().startsWith("as(")) {
            sb.append(" ").append(def);
        } else if (!def.isEmpty()) {
            sb.append(" AS ").append(def.startsWith("(") ? def : "(" + def + ")");
        }
        return sb.toString();
    }

    @Override
    protected String mapColumnType(ColumnMetadata col) {
        String type = col.getTypeName();
        if (type == null) return "NVARCHAR(255)";
        // Any parenthesized suffix is removed before matching, so "nvarchar(50)" compares as
        // "NVARCHAR" and the length comes only from getColumnSize.
        String upper = type.toUpperCase().replaceAll("\\(.*\\)", "").trim();
        int size = col.getColumnSize();

        // NTEXT is folded into NVARCHAR. Sizes from 1 to 4000 are kept, and zero, negative or
        // larger sizes become MAX, e.g. size 5000 gives "NVARCHAR(MAX)".
        if ("NVARCHAR".equals(upper) || "NTEXT".equals(upper)) {
            if (size > 0 && size <= 4000) {
                return "NVARCHAR(" + size + ")";
            } else {
                return "NVARCHAR(MAX)";
            }
        } else if ("VARCHAR".equals(upper) || "TEXT".equals(upper)) {
            if (size > 0 && size <= 8000) {
                return "VARCHAR(" + size + ")";
            } else {
                return "VARCHAR(MAX)";
            }
        } else if ("VARBINARY".equals(upper) || "IMAGE".equals(upper)) {
            if (size > 0 && size <= 8000) {
                return "VARBINARY(" + size + ")";
            } else {
                return "VARBINARY(MAX)";
            }
        } else if ("DECIMAL".equals(upper) || "NUMERIC".equals(upper)) {
            // Precision defaults to 18 and scale to 0 when the metadata has none. Both are capped
            // at 38, and scale is then held to precision. For example, size 0 with digits -1 gives
            // DECIMAL(18, 0), and size 5 with 10 digits gives DECIMAL(5, 5). The result keeps the
            // source keyword, so NUMERIC stays NUMERIC.
            int p = Math.min(col.getColumnSize() > 0 ? col.getColumnSize() : 18, 38);
            int s = Math.min(col.getDecimalDigits() >= 0 ? col.getDecimalDigits() : 0, 38);
            if (s > p) s = p;
            return upper + "(" + p + ", " + s + ")";
        }
        // Any other type is mapped by the base dialect.
        return super.mapColumnType(col);
    }

    @Override
    public List<String> generateCommentDdl(TableMetadata table, String targetSchema) {
        List<String> statements = new ArrayList<>();
        // A null table yields an empty list. Tables and columns without non-blank remarks add
        // nothing, so the result may be empty.
        if (table == null) return statements;

        // A missing or blank target schema falls back to dbo, the schema the property procedures
        // are addressed with.
        String effSchema = (targetSchema != null && !targetSchema.isBlank()) ? targetSchema.trim() : "dbo";
        String schemaLit = escapeSqlLiteral(effSchema);
        String tableLit = escapeSqlLiteral(table.getTableName() != null ? table.getTableName().trim() : "");

        // Table level description
        if (table.getRemarks() != null && !table.getRemarks().isBlank()) {
            String valLit = escapeSqlLiteral(table.getRemarks().trim());
            // Each statement checks sys.extended_properties first and then calls update or add.
            // That way, running it again replaces an existing MS_Description instead of failing on
            // a duplicate property. minor_id = 0 limits the check to the table itself, not to its
            // columns.
            statements.add("IF EXISTS (SELECT 1 FROM sys.extended_properties ep INNER JOIN sys.tables t ON ep.major_id = t.object_id " +
                    "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                    "WHERE ep.class = 1 AND ep.minor_id = 0 AND ep.name = N'MS_Description' AND s.name = N'" + schemaLit + "' AND t.name = N'" + tableLit + "') " +
                    "EXEC sys.sp_updateextendedproperty @name=N'MS_Description', @value=N'" + valLit + "', @level0type=N'SCHEMA', @level0name=N'" + schemaLit + "', @level1type=N'TABLE', @level1name=N'" + tableLit + "' " +
                    "ELSE EXEC sys.sp_addextendedproperty @name=N'MS_Description', @value=N'" + valLit + "', @level0type=N'SCHEMA', @level0name=N'" + schemaLit + "', @level1type=N'TABLE', @level1name=N'" + tableLit + "'");
        }

        // Column level descriptions
        if (table.getColumns() != null) {
            for (ColumnMetadata col : table.getColumns()) {
                if (col.getRemarks() != null && !col.getRemarks().isBlank()) {
                    String colLit = escapeSqlLiteral(col.getName() != null ? col.getName().trim() : "");
                    String valLit = escapeSqlLiteral(col.getRemarks().trim());
                    // At column level, minor_id is joined to sys.columns.column_id, so the
                    // existence test matches the description of this one column by name.
                    statements.add("IF EXISTS (SELECT 1 FROM sys.extended_properties ep INNER JOIN sys.tables t ON ep.major_id = t.object_id " +
                            "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                            "INNER JOIN sys.columns c ON ep.major_id = c.object_id AND ep.minor_id = c.column_id " +
                            "WHERE ep.class = 1 AND ep.name = N'MS_Description' AND s.name = N'" + schemaLit + "' AND t.name = N'" + tableLit + "' AND c.name = N'" + colLit + "') " +
                            "EXEC sys.sp_updateextendedproperty @name=N'MS_Description', @value=N'" + valLit + "', @level0type=N'SCHEMA', @level0name=N'" + schemaLit + "', @level1type=N'TABLE', @level1name=N'" + tableLit + "', @level2type=N'COLUMN', @level2name=N'" + colLit + "' " +
                            "ELSE EXEC sys.sp_addextendedproperty @name=N'MS_Description', @value=N'" + valLit + "', @level0type=N'SCHEMA', @level0name=N'" + schemaLit + "', @level1type=N'TABLE', @level1name=N'" + tableLit + "', @level2type=N'COLUMN', @level2name=N'" + colLit + "'");
                }
            }
        }
        return statements;
    }

    @Override
    public void ensureSchemaExists(Connection conn, String schema) throws SQLException {
        // Nothing is run for a null or blank schema or for dbo, compared case-insensitively.
        if (schema == null || schema.isBlank() || "dbo".equalsIgnoreCase(schema.trim())) return;
        String trimmed = schema.trim();
        try (Statement stmt = conn.createStatement()) {
            // CREATE SCHEMA must be alone in its batch, so it runs through EXEC inside the IF.
            // Because the quoted name sits inside an N'...' literal, its single quotes are doubled
            // a second time.
            stmt.execute("IF SCHEMA_ID(N'" + trimmed.replace("'", "''") + "') IS NULL EXEC(N'CREATE SCHEMA " + quoteIdentifier(trimmed).replace("'", "''") + "')");
        }
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        return "DROP TABLE IF EXISTS " + qualify(schema, tableName);
    }

    @Override
    public String generateAddColumnDdl(TableMetadata table, ColumnMetadata col, String targetSchema, boolean forceNullable) {
        // The column definition comes from the base formatter, and forceNullable is passed through
        // so the added column can be made nullable.
        return "ALTER TABLE " + qualify(targetSchema, table.getTableName()) + " ADD " + formatColumnDefinition(col, forceNullable);
    }

    @Override
    public String buildUpsertStatement(TableMetadata table, List<ColumnMetadata> insertCols, String targetSchema) {
        // With no key columns resolved there is nothing to match on. The method then returns null
        // rather than SQL, and callers must handle that.
        List<ColumnMetadata> pkCols = resolvePrimaryKeyColumns(table, insertCols);
        if (pkCols.isEmpty()) return null;

        // Key names are upper-cased with Locale.ROOT so the later membership test ignores case and
        // does not depend on the default locale.
        Set<String> pkSet = new HashSet<>();
        for (ColumnMetadata pk : pkCols) {
            if (pk.getName() != null) {
                pkSet.add(pk.getName().toUpperCase(Locale.ROOT));
            }
        }

        String qualifiedTable = qualify(targetSchema, table.getTableName());
        StringBuilder sb = new StringBuilder();
        sb.append("MERGE INTO ").append(qualifiedTable).append(" AS t USING (VALUES (");
        
        // One placeholder is added per insert column. JDBC parameters must therefore be bound in
        // exactly the order of insertCols.
        for (int i = 0; i < insertCols.size(); i++) {
            sb.append("?");
            if (i < insertCols.size() - 1) sb.append(", ");
        }
        sb.append(")) AS s (");
        
        // Source columns get positional aliases c0, c1, … rather than real names, so every clause
        // below refers to a value by its index in insertCols.
        for (int i = 0; i < insertCols.size(); i++) {
            sb.append("c").append(i);
            if (i < insertCols.size() - 1) sb.append(", ");
        }
        sb.append(") ON (");
        
        for (int i = 0; i < pkCols.size(); i++) {
            ColumnMetadata pk = pkCols.get(i);
            // Each key column is looked up by its position in insertCols to find which alias holds
            // its value.
            int idx = findColumnIndex(insertCols, pk);
            sb.append("t.").append(quoteIdentifier(pk.getName())).append(" = s.c").append(idx);
            if (i < pkCols.size() - 1) sb.append(" AND ");
        }
        sb.append(")");

        List<Integer> updateIndices = new ArrayList<>();
        for (int i = 0; i < insertCols.size(); i++) {
            ColumnMetadata col = insertCols.get(i);
            String colKey = col.getName() != null ? col.getName().toUpperCase(Locale.ROOT) : "";
            // Key columns and identity columns are left out of the update list, since neither may
            // be changed by UPDATE SET.
            if (!pkSet.contains(colKey) && !col.isIdentity()) {
                updateIndices.add(i);
            }
        }

        // If every column is a key or identity column, the WHEN MATCHED branch is omitted, so
        // matching rows are left as they are. For example, columns [ID, NAME] with key ID produce
        // "ON (t.[ID] = s.c0) WHEN MATCHED THEN UPDATE SET t.[NAME] = s.c1".
        if (!updateIndices.isEmpty()) {
            sb.append(" WHEN MATCHED THEN UPDATE SET ");
            for (int k = 0; k < updateIndices.size(); k++) {
                int idx = updateIndices.get(k);
                sb.append("t.").append(quoteIdentifier(insertCols.get(idx).getName())).append(" = s.c").append(idx);
                if (k < updateIndices.size() - 1) sb.append(", ");
            }
        }
        
        // The insert branch lists all columns, identity included, and takes values from the
        // aliases in the same order.
        sb.append(" WHEN NOT MATCHED THEN INSERT (");
        for (int i = 0; i < insertCols.size(); i++) {
            sb.append(quoteIdentifier(insertCols.get(i).getName()));
            if (i < insertCols.size() - 1) sb.append(", ");
        }
        sb.append(") VALUES (");
        for (int i = 0; i < insertCols.size(); i++) {
            sb.append("s.c").append(i);
            if (i < insertCols.size() - 1) sb.append(", ");
        }
        // SQL Server requires a MERGE statement to end with a semicolon.
        sb.append(");");

        return sb.toString();
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        return "TRUNCATE TABLE " + qualify(schema, tableName);
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        // SQL Server index names are scoped to their table, so the statement has to name the table
        // with ON.
        return "DROP INDEX IF EXISTS " + quoteIdentifier(indexName) + " ON " + qualify(schema, tableName);
    }

    @Override
    public String generateIndexTargetClause(String targetSchema, String indexName) {
        // CREATE INDEX takes a bare index name; the index lives in the schema of its table.
        return "INDEX " + quoteIdentifier(indexName);
    }

    @Override
    public void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        List<String> sqls = new ArrayList<>();
        // Each table adds two statements: one stops foreign-key and check constraint enforcement,
        // and one disables all its triggers. The whole list is handed to executeStatements in one
        // call.
        for (TableMetadata table : tables) {
            String tableRef = qualify(schema, table.getTableName());
            sqls.add("ALTER TABLE " + tableRef + " NOCHECK CONSTRAINT ALL;");
            sqls.add("ALTER TABLE " + tableRef + " DISABLE TRIGGER ALL;");
        }
        executeStatements(conn, sqls);
    }

    @Override
    public void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (TableMetadata table : tables) {
            String tableRef = qualify(schema, table.getTableName());
            // WITH CHECK re-validates existing rows so the constraints become trusted again. Rows
            // loaded while checks were off that break a constraint make this statement fail.
            sqls.add("ALTER TABLE " + tableRef + " WITH CHECK CHECK CONSTRAINT ALL;");
            sqls.add("ALTER TABLE " + tableRef + " ENABLE TRIGGER ALL;");
        }
        executeStatements(conn, sqls);
    }

    @Override
    public void dropViewIfExists(Connection conn, String schema, String viewName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // Any exception from the drop is caught and discarded, so this method returns normally
            // even when the statement fails.
            stmt.execute("DROP VIEW IF EXISTS " + qualify(schema, viewName));
        } catch (Exception e) {}
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedViews(Connection conn, String schema) throws SQLException {
        List<DatabaseDialect.SchemaObject> views = new ArrayList<>();
        // A view with a clustered index (sys.indexes type 1) is reported as INDEXED VIEW, and any
        // other view as VIEW.
        String sql = "SELECT v.name, CASE WHEN EXISTS (SELECT 1 FROM sys.indexes i WHERE i.object_id = v.object_id AND i.type = 1) " +
                "THEN 'INDEXED VIEW' ELSE 'VIEW' END AS view_type " +
                "FROM sys.views v INNER JOIN sys.schemas s ON v.schema_id = s.schema_id " +
                (schema != null && !schema.trim().isEmpty() ? "WHERE s.name = ? " : "") +
                "ORDER BY v.name";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The parameter is bound under the same condition that added the WHERE clause. The two
            // checks must stay in step, or the statement gets a missing or extra parameter.
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    views.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return views;
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Only the names are kept, in the same order by name. toList returns an unmodifiable list.
        return listDetailedViews(conn, schema).stream()
                .map(DatabaseDialect.SchemaObject::name)
                .toList();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        List<String> seqs = new ArrayList<>();
        // A blank or null schema lists sequences from every schema.
        String sql = "SELECT seq.name FROM sys.sequences seq INNER JOIN sys.schemas s ON seq.schema_id = s.schema_id " +
                (schema != null && !schema.trim().isEmpty() ? "WHERE s.name = ? " : "") +
                "ORDER BY seq.name";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    seqs.add(rs.getString(1));
                }
            }
        }
        return seqs;
    }

    @Override
    public void dropTriggerIfExists(Connection conn, String schema, String triggerName, String tableName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // tableName is not used, because the trigger is addressed by schema and name alone.
            // Exceptions are caught and discarded, as in dropViewIfExists.
            stmt.execute("DROP TRIGGER IF EXISTS " + qualify(schema, triggerName));
        } catch (Exception e) {}
    }

    @Override
    public List<String> listTriggers(Connection conn, String schema) throws SQLException {
        List<String> trigs = new ArrayList<>();
        // The join on sys.tables through parent_id keeps only triggers attached to tables.
        // is_ms_shipped = 0 drops system-supplied ones.
        String sql = "SELECT tr.name FROM sys.triggers tr INNER JOIN sys.tables t ON tr.parent_id = t.object_id " +
                "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                "WHERE tr.is_ms_shipped = 0 " +
                (schema != null && !schema.trim().isEmpty() ? "AND s.name = ? " : "") +
                "ORDER BY tr.name";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    trigs.add(rs.getString(1));
                }
            }
        }
        return trigs;
    }

    @Override
    public void dropRoutineIfExists(Connection conn, String schema, String routineName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // The routine's kind is not known here, so both drops are issued with IF EXISTS. DROP
            // PROCEDURE fails on a function of that name, so its exception is discarded and the
            // DROP FUNCTION still runs; an exception from that one is discarded too.
            try { stmt.execute("DROP PROCEDURE IF EXISTS " + qualify(schema, routineName)); } catch (Exception e) {}
            stmt.execute("DROP FUNCTION IF EXISTS " + qualify(schema, routineName));
        } catch (Exception e) {}
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedRoutines(Connection conn, String schema) throws SQLException {
        List<DatabaseDialect.SchemaObject> routines = new ArrayList<>();
        // P is reported as PROCEDURE. FN, IF and TF (scalar, inline table-valued and
        // multi-statement table-valued functions) are all reported as FUNCTION.
        String sql = "SELECT obj.name, CASE WHEN obj.type = 'P' THEN 'PROCEDURE' ELSE 'FUNCTION' END AS routine_type " +
                "FROM sys.objects obj INNER JOIN sys.schemas s ON obj.schema_id = s.schema_id " +
                "WHERE obj.type IN ('P', 'FN', 'IF', 'TF') AND obj.is_ms_shipped = 0 " +
                (schema != null && !schema.trim().isEmpty() ? "AND s.name = ? " : "") +
                "ORDER BY obj.name";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    routines.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return routines;
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        return listDetailedRoutines(conn, schema).stream()
                .map(DatabaseDialect.SchemaObject::name)
                .toList();
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        // Without a schema, the lookup matches the name in any schema. Only the first row returned
        // is used, and no order is specified.
        String sql = "SELECT OBJECT_DEFINITION(obj.object_id) FROM sys.objects obj INNER JOIN sys.schemas s ON obj.schema_id = s.schema_id WHERE obj.name = ?" +
                (schema != null && !schema.trim().isEmpty() ? " AND s.name = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, objectName);
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(2, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String def = rs.getString(1);
                    // OBJECT_DEFINITION returns null for objects that have no module text, such as
                    // tables. A null or blank result, or no matching row, falls through to the
                    // base implementation, which also receives objectType.
                    if (def != null && !def.isBlank()) {
                        return def.trim();
                    }
                }
            }
        }
        return super.extractObjectDdl(conn, schema, objectName, objectType);
    }
}
