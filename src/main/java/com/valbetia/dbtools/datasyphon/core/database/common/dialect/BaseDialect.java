/*
 * Shared SQL generation for dialects: it builds CREATE TABLE, CREATE INDEX, COMMENT ON and ALTER
 * TABLE ADD COLUMN text from table and column metadata. Every identifier passes through the
 * subclass's quoteIdentifier, directly or through qualify. Column text is built in layers:
 * formatColumnDefinition chooses between a virtual-column form and a regular form, and the regular
 * form uses mapColumnType and the identity or auto-increment hooks. It also supplies helpers that
 * match insert columns to primary keys, run statement batches that log and skip failures, and
 * schema-object listing methods that return empty results unless a subclass overrides them.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.IndexMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDialect implements DatabaseDialect {

    /**
     * Created with getClass(), so log entries carry the concrete subclass name rather than
     * BaseDialect.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public List<String> generateCreateIndexDdl(TableMetadata table, String targetSchema) {
        List<String> ddlList = new ArrayList<>();
        if (table == null || table.getIndexes() == null) {
            return ddlList;
        }

        for (IndexMetadata idx : table.getIndexes()) {
            // An index with no columns would give "()" and invalid DDL, so it produces no
            // statement at all.
            if (idx.getColumns() == null || idx.getColumns().isEmpty()) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE ");
            if (idx.isUnique()) {
                sb.append("UNIQUE ");
            }
            // The index name gets the target schema too, so a schema of "s" gives INDEX "s"."idx"
            // ON "s"."t" (quoted the way quoteIdentifier quotes).
            sb.append("INDEX ").append(qualify(targetSchema, idx.getName())).append(" ON ")
              .append(qualify(targetSchema, table.getTableName())).append(" (");
            for (int i = 0; i < idx.getColumns().size(); i++) {
                sb.append(quoteIdentifier(idx.getColumns().get(i)));
                if (i < idx.getColumns().size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            ddlList.add(sb.toString());
        }
        return ddlList;
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        // tableName is not used here, and the index name is qualified with the schema.
        return "DROP INDEX " + qualify(schema, indexName);
    }

    @Override
    public String generateCreateTableDdl(TableMetadata table, String targetSchema) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(qualify(targetSchema, table.getTableName())).append(" (\n");
        List<ColumnMetadata> cols = table.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            ColumnMetadata col = cols.get(i);
            sb.append("    ").append(formatColumnDefinition(col));
            // A comma goes after the last column only when a primary key constraint line follows
            // it, so the column list never ends with a dangling comma.
            if (i < cols.size() - 1 || !table.getPrimaryKeys().isEmpty()) {
                sb.append(",\n");
            } else {
                sb.append("\n");
            }
        }

        if (!table.getPrimaryKeys().isEmpty()) {
            // The constraint is always named "PK_" plus the source table name, quoted.
            sb.append("    CONSTRAINT ").append(quoteIdentifier("PK_" + table.getTableName()));
            sb.append(" PRIMARY KEY (");
            for (int i = 0; i < table.getPrimaryKeys().size(); i++) {
                sb.append(quoteIdentifier(table.getPrimaryKeys().get(i)));
                if (i < table.getPrimaryKeys().size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")\n");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public List<String> generateCommentDdl(TableMetadata table, String targetSchema) {
        List<String> statements = new ArrayList<>();
        if (table == null) {
            return statements;
        }

        String qualifiedTable = qualify(targetSchema, table.getTableName());

        // Blank or null remarks give no statement, and kept remarks are trimmed before quoting.
        if (table.getRemarks() != null && !table.getRemarks().isBlank()) {
            statements.add("COMMENT ON TABLE " + qualifiedTable + " IS '" + escapeSqlLiteral(table.getRemarks().trim()) + "'");
        }

        if (table.getColumns() != null) {
            for (ColumnMetadata col : table.getColumns()) {
                if (col.getRemarks() != null && !col.getRemarks().isBlank()) {
                    // Column comments use the schema-qualified table followed by the quoted column
                    // name, for example "s"."t"."c".
                    statements.add("COMMENT ON COLUMN " + qualifiedTable + "." + quoteIdentifier(col.getName()) + " IS '" + escapeSqlLiteral(col.getRemarks().trim()) + "'");
                }
            }
        }
        return statements;
    }

    protected String escapeSqlLiteral(String value) {
        // Doubling each single quote keeps the text inside one SQL string literal, so O'Brien
        // becomes O''Brien. A null value gives an empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    @Override
    public String generateAddColumnDdl(TableMetadata table, ColumnMetadata col, String targetSchema, boolean forceNullable) {
        return "ALTER TABLE " + qualify(targetSchema, table.getTableName()) + " ADD COLUMN " + formatColumnDefinition(col, forceNullable);
    }

    /**
     * All or nothing: every non-null primary key name must match an insert column, ignoring case
     * and the key's surrounding spaces, or the result is empty. Keys ["ID","REGION"] against
     * insert columns [id, name] give an empty list because REGION has no match. The result follows
     * the order of the primary keys, not the order of the insert columns.
     */
    protected List<ColumnMetadata> resolvePrimaryKeyColumns(TableMetadata table, List<ColumnMetadata> insertCols) {
        if (table == null || table.getPrimaryKeys() == null || table.getPrimaryKeys().isEmpty() || insertCols == null || insertCols.isEmpty()) {
            return Collections.emptyList();
        }

        List<ColumnMetadata> pkCols = new ArrayList<>();
        for (String pkName : table.getPrimaryKeys()) {
            if (pkName == null) continue;
            ColumnMetadata matched = null;
            for (ColumnMetadata col : insertCols) {
                if (col.getName() != null && col.getName().equalsIgnoreCase(pkName.trim())) {
                    matched = col;
                    break;
                }
            }
            if (matched == null) {
                return Collections.emptyList();
            }
            pkCols.add(matched);
        }
        return pkCols;
    }

    protected int findColumnIndex(List<ColumnMetadata> cols, ColumnMetadata targetCol) {
        if (cols == null || targetCol == null || targetCol.getName() == null) {
            return -1;
        }

        for (int i = 0; i < cols.size(); i++) {
            ColumnMetadata c = cols.get(i);
            // The same instance matches first, and otherwise a case-insensitive name match, so a
            // different object named "ID" still finds "id".
            if (c == targetCol) {
                return i;
            }
            if (c.getName() != null && c.getName().equalsIgnoreCase(targetCol.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A column counts as virtual if its flag is set or if its trimmed default starts with a
     * generated-expression prefix, with case ignored.
     */
    protected boolean isVirtualColumn(ColumnMetadata col, String def) {
        if (col.isVirtualColumn()) return true;
        if (def == null || def.isEmpty()) return false;
        String lower = def.toLowerCase();
        return lower.startsWith("generated always as") ||
               lower.startsWith("as (") ||
               lower.startsWith("as(");
    }

    protected String formatColumnDefinition(ColumnMetadata col) {
        return formatColumnDefinition(col, false);
    }

    protected String formatColumnDefinition(ColumnMetadata col, boolean forceNullable) {
        // The default is trimmed once here, and the same trimmed text is used both for the virtual
        // check and in the output.
        String def = col.getDefaultValue() != null ? col.getDefaultValue().trim() : "";
        if (isVirtualColumn(col, def)) {
            return formatVirtualColumnDefinition(col, def);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(quoteIdentifier(col.getName())).append(" ").append(mapColumnType(col));
        // forceNullable drops NOT NULL regardless of the column's own nullability.
        if (!forceNullable && !col.isNullable()) {
            sb.append(" NOT NULL");
        }
        // At most one of identity, auto-increment and default is written, in that order of
        // precedence, so an identity column never gets a DEFAULT.
        if (col.isIdentity()) {
            sb.append(formatIdentityClause(col));
        } else if (col.isAutoIncrement()) {
            sb.append(formatAutoIncrementClause(col));
        } else if (!def.isEmpty()) {
            // Defaults that already start with "generated " are appended as they are, without the
            // DEFAULT keyword.
            if (def.toLowerCase().startsWith("generated ")) {
                sb.append(" ").append(def);
            } else {
                sb.append(" DEFAULT ").append(def);
            }
        }
        return sb.toString();
    }

    protected String formatIdentityClause(ColumnMetadata col) {
        // Any other value, null included, gives BY DEFAULT.
        String gen = "ALWAYS".equalsIgnoreCase(col.getIdentityGeneration()) ? "ALWAYS" : "BY DEFAULT";
        return " GENERATED " + gen + " AS IDENTITY";
    }

    protected String formatAutoIncrementClause(ColumnMetadata col) {
        // Adds nothing here, so an auto-increment column gets neither a clause nor its default
        // unless a subclass overrides this.
        return "";
    }

    protected String formatVirtualColumnDefinition(ColumnMetadata col, String def) {
        if (def.toLowerCase().startsWith("generated always as")) {
            return quoteIdentifier(col.getName()) + " " + mapColumnType(col) + " " + def;
        } else {
            // A flagged virtual column with default a + b becomes AS (a + b). A leading AS is
            // dropped first, and an expression that already starts with "(" is not wrapped again.
            String body = def.toLowerCase().startsWith("as (") || def.toLowerCase().startsWith("as(") ? def.substring(2).trim() : def;
            String expr = body.startsWith("(") ? body : "(" + body + ")";
            return quoteIdentifier(col.getName()) + " " + mapColumnType(col) + " AS " + expr;
        }
    }

    protected String mapColumnType(ColumnMetadata col) {
        String type = col.getTypeName();
        // A missing type name falls back to VARCHAR(255).
        if (type == null) return "VARCHAR(255)";
        String upper = type.toUpperCase();

        if (upper.contains("VARCHAR") || upper.contains("CHAR")) {
            int size = col.getColumnSize() > 0 ? col.getColumnSize() : 255;
            // Any size already in the type is replaced by the column size, with 255 when the size
            // is not positive, so varchar(100) with size 50 gives VARCHAR(50) and with size 0
            // gives VARCHAR(255).
            return upper.replaceAll("\\(.*\\)", "") + "(" + size + ")";
        }

        // Precision and scale are rebuilt only when the size is positive, so NUMERIC with size 10
        // and 2 digits gives NUMERIC(10, 2). Otherwise the original type text is returned
        // unchanged.
        if ((upper.contains("DECIMAL") || upper.contains("NUMERIC") || upper.equals("NUMBER")) &&
            col.getColumnSize() > 0 && col.getDecimalDigits() >= 0) {
            return upper.replaceAll("\\(.*\\)", "") + "(" + col.getColumnSize() + ", " + col.getDecimalDigits() + ")";
        }

        return type;
    }

    protected void executeStatements(Connection conn, List<String> sqlList) throws SQLException {
        // One Statement is reused for the whole list and closed at the end. A failure in
        // createStatement propagates, while a failing individual statement is only logged and the
        // loop goes on.
        try (Statement stmt = conn.createStatement()) {
            for (String sql : sqlList) {
                try {
                    stmt.execute(sql);
                } catch (SQLException e) {
                    logger.warn("Non-fatal statement error during constraint/trigger management: {} -> {}", sql, e.getMessage());
                }
            }
        }
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Returns a new, empty, modifiable list unless a subclass queries the catalog.
        return new ArrayList<>();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public List<String> listTriggers(Connection conn, String schema) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        // Returns a SQL line comment naming the object instead of its DDL.
        return "-- DDL not extracted for " + objectType + " " + objectName;
    }
}
