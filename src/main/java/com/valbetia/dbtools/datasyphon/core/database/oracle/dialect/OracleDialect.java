/*
 * Generates Oracle SQL text and reads Oracle's data dictionary for moving schemas and data,
 * building on BaseDialect helpers such as qualify, logger and executeStatements. The statement
 * builders (add column, MERGE upsert, truncate, drop, batched comment blocks) only return strings.
 * The dictionary methods query ALL_* views through the given Connection. Disabling and enabling
 * constraints are meant as a pair around a load, and both rebuild the same foreign-key list from
 * the dictionary each time. DDL extraction resolves an object's real type, then tries
 * DBMS_METADATA, then ALL_SOURCE, then the base dialect, repairing text encoding with the database
 * character set cached in the class's only mutable field.
 */
package com.valbetia.dbtools.datasyphon.core.database.oracle.dialect;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.BaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.CharsetDetectorUtil;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Oracle-specific dialect implementation.
 */
public class OracleDialect extends BaseDialect {

    /**
     * Upper bound, in UTF-8 bytes, on each anonymous PL/SQL block built from comment statements; a
     * block is closed before it would pass this size, but a single statement longer than the limit
     * still gets a block of its own.
     */
    private static final int MAX_COMMENT_PLSQL_BLOCK_BYTES = 24_000;
    /**
     * Open/close pairs tried in this order for Oracle q'...' quoting; the first pair whose closing
     * character cannot be mistaken for the end of the literal is used.
     */
    private static final String[][] ORACLE_Q_DELIMITERS = {
        {"[", "]"}, {"(", ")"}, {"<", ">"}, {"!", "!"}, {"~", "~"}, {"|", "|"}, {"#", "#"}, {"{", "}"}
    };

    /** Oracle SQL reserved words, which cannot stand as unquoted identifiers. */
    private static final Set<String> RESERVED_WORDS = Set.of(
        "ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUDIT", "BETWEEN", "BY", "CHAR", "CHECK",
        "CLUSTER", "COLUMN", "COLUMN_VALUE", "COMMENT", "COMPRESS", "CONNECT", "CREATE", "CURRENT", "DATE",
        "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", "EXISTS", "FILE",
        "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "IN", "INCREMENT",
        "INDEX", "INITIAL", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "LEVEL", "LIKE", "LOCK", "LONG",
        "MAXEXTENTS", "MINUS", "MLSLABEL", "MODE", "MODIFY", "NESTED_TABLE_ID", "NOAUDIT", "NOCOMPRESS", "NOT",
        "NOWAIT", "NULL", "NUMBER", "OF", "OFFLINE", "ON", "ONLINE", "OPTION", "OR", "ORDER", "PCTFREE",
        "PRIOR", "PUBLIC", "RAW", "RENAME", "RESOURCE", "REVOKE", "ROW", "ROWID", "ROWNUM", "ROWS", "SELECT",
        "SESSION", "SET", "SHARE", "SIZE", "SMALLINT", "START", "SUCCESSFUL", "SYNONYM", "SYSDATE", "TABLE",
        "THEN", "TO", "TRIGGER", "UID", "UNION", "UNIQUE", "UPDATE", "USER", "VALIDATE", "VALUES", "VARCHAR",
        "VARCHAR2", "VIEW", "WHENEVER", "WHERE", "WITH"
    );

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.ORACLE;
    }

    @Override
    public void dropMaterializedViewIfExists(Connection conn, String schema, String viewName) throws SQLException {
        // The drop runs inside an anonymous block whose WHEN OTHERS handler swallows every server
        // error, and the Java catch swallows anything left, so this method never reports that the
        // view was absent or could not be dropped.
        try (Statement stmt = conn.createStatement()) {
            String sql = "BEGIN EXECUTE IMMEDIATE 'DROP MATERIALIZED VIEW " + qualify(schema, viewName) + "'; " +
                         "EXCEPTION WHEN OTHERS THEN NULL; END;";
            stmt.execute(sql);
        } catch (Exception ignored) {
            // Safely ignore if MV does not exist or insufficient privileges
        }
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // Null gives an empty string, so callers that concatenate the result get no name rather
        // than the text null.
        if (identifier == null) return "";
        var trimmed = identifier.trim();
        // Names that start with a letter, hold only letters, digits, _, # and $ and are no
        // reserved word go out unquoted, which lets Oracle fold them to upper case; anything else,
        // such as order id, 1st or ORDER, becomes "order id", "1st" or "ORDER" and keeps its exact
        // case.
        if (trimmed.matches("^[A-Za-z][A-Za-z0-9_#$]*$") && !RESERVED_WORDS.contains(trimmed.toUpperCase(Locale.ROOT))) {
            return trimmed;
        }
        return "\"" + trimmed + "\"";
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        return "TRUNCATE TABLE " + qualify(schema, tableName);
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        // CASCADE CONSTRAINTS also drops foreign keys in other tables that reference this one, and
        // PURGE bypasses the recycle bin, so the table cannot be restored with FLASHBACK TABLE.
        return "DROP TABLE " + qualify(schema, tableName) + " CASCADE CONSTRAINTS PURGE";
    }

    @Override
    public String generateAddColumnDdl(TableMetadata table, ColumnMetadata col, String targetSchema, boolean forceNullable) {
        // A null default is treated as empty, so every later check works on a non-null, trimmed
        // string.
        var def = col.getDefaultValue() != null ? col.getDefaultValue().trim() : "";
        String colDef;
        // Virtual columns get a whole definition of their own, with none of the separate type,
        // default or NOT NULL handling in the branch below.
        if (isVirtualColumn(col, def)) {
            colDef = formatVirtualColumnDefinition(col, def);
        } else {
            var sb = new StringBuilder();
            sb.append(quoteIdentifier(col.getName())).append(" ").append(mapColumnType(col));
            // Identity takes precedence: an identity column's default text is never emitted,
            // because the identity clause supplies the value.
            if (col.isIdentity()) {
                sb.append(formatIdentityClause(col));
            } else if (!def.isEmpty()) {
                // Preserve GENERATED ... def structure
                if (def.toLowerCase().startsWith("generated ")) {
                    sb.append(" ").append(def);
                } else {
                    sb.append(" DEFAULT ").append(def);
                }
            }
            // With forceNullable set, NOT NULL is left out even for a required column; otherwise a
            // non-nullable column NAME with default 'x' ends as NAME <mapped type> DEFAULT 'x' NOT
            // NULL.
            if (!forceNullable && !col.isNullable()) {
                sb.append(" NOT NULL");
            }
            colDef = sb.toString();
        }
        // The definition is wrapped in Oracle's parenthesised ADD (...) form, giving for example
        // ALTER TABLE <qualified name> ADD (NAME ...).
        return "ALTER TABLE " + qualify(targetSchema, table.getTableName()) + " ADD (" + colDef + ")";
    }

    @Override
    public String buildUpsertStatement(TableMetadata table, List<ColumnMetadata> insertCols, String targetSchema) {
        // A table with no resolvable primary key gets no MERGE at all; null signals that no upsert
        // can be built.
        var pkCols = resolvePrimaryKeyColumns(table, insertCols);
        if (pkCols.isEmpty()) return null;

        // Key names are upper-cased with Locale.ROOT, so the later membership test ignores case
        // and is not affected by the default locale.
        var pkSet = new HashSet<String>();
        for (var pk : pkCols) {
            if (pk.getName() != null) {
                pkSet.add(pk.getName().toUpperCase(Locale.ROOT));
            }
        }

        var qualifiedTable = qualify(targetSchema, table.getTableName());
        var sb = new StringBuilder();
        // Each bind value is aliased c0, c1, … by its position in insertCols. Parameters must
        // therefore be bound in insertCols order, and every later clause refers to columns through
        // these aliases.
        sb.append("MERGE INTO ").append(qualifiedTable).append(" t USING (SELECT ");
        for (var i = 0; i < insertCols.size(); i++) {
            sb.append("? AS c").append(i);
            if (i < insertCols.size() - 1) sb.append(", ");
        }
        sb.append(" FROM DUAL) s ON (");
        for (var i = 0; i < pkCols.size(); i++) {
            var pk = pkCols.get(i);
            // The alias suffix comes from findColumnIndex, so the ON clause is only right if that
            // returns the key's position in insertCols; for insertCols ID, NAME, CREATED and key
            // ID this gives ON (t.ID = s.c0).
            var idx = findColumnIndex(insertCols, pk);
            sb.append("t.").append(quoteIdentifier(pk.getName())).append(" = s.c").append(idx);
            if (i < pkCols.size() - 1) sb.append(" AND ");
        }
        sb.append(")");

        // UPDATE SET clause (for non-PK and non-identity columns)
        var updateIndices = new ArrayList<Integer>();
        // Keys are left out of UPDATE SET because Oracle's MERGE rejects updating columns
        // referenced in the ON clause, and identity columns are left out too; names are compared
        // upper-cased, the same way pkSet was built.
        for (var i = 0; i < insertCols.size(); i++) {
            var col = insertCols.get(i);
            var colKey = col.getName() != null ? col.getName().toUpperCase(Locale.ROOT) : "";
            if (!pkSet.contains(colKey) && !col.isIdentity()) {
                updateIndices.add(i);
            }
        }
        // When every column is a key or an identity column, the WHEN MATCHED branch is omitted and
        // matched rows stay unchanged; in the example above it reads UPDATE SET t.NAME = s.c1,
        // t.CREATED = s.c2.
        if (!updateIndices.isEmpty()) {
            sb.append(" WHEN MATCHED THEN UPDATE SET ");
            for (var k = 0; k < updateIndices.size(); k++) {
                var idx = updateIndices.get(k);
                sb.append("t.").append(quoteIdentifier(insertCols.get(idx).getName())).append(" = s.c").append(idx);
                if (k < updateIndices.size() - 1) sb.append(", ");
            }
        }

        // WHEN NOT MATCHED
        sb.append(" WHEN NOT MATCHED THEN INSERT (");
        // The insert branch lists every column, identity ones included, so the source values are
        // inserted as given.
        for (var i = 0; i < insertCols.size(); i++) {
            sb.append(quoteIdentifier(insertCols.get(i).getName()));
            if (i < insertCols.size() - 1) sb.append(", ");
        }
        sb.append(") VALUES (");
        for (var i = 0; i < insertCols.size(); i++) {
            sb.append("s.c").append(i);
            if (i < insertCols.size() - 1) sb.append(", ");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean usesCombinedCommentBlocks() {
        return true;
    }

    @Override
    public List<String> generateBatchedCommentDdl(TableMetadata table, String targetSchema) {
        // Zero or one statement needs no block, so the list is returned unchanged, and a null list
        // becomes an empty one.
        var statements = generateCommentDdl(table, targetSchema);
        if (statements == null || statements.size() <= 1) {
            return statements != null ? statements : Collections.emptyList();
        }

        var blocks = new ArrayList<String>();
        var current = new StringBuilder("BEGIN\n");
        // Byte counting starts at the size of the empty wrapper, 10 bytes for BEGIN, newline and
        // END;, so a block's total, including its closing END;, stays within the limit.
        var baseBytes = "BEGIN\nEND;".getBytes(StandardCharsets.UTF_8).length;
        var currentBytes = baseBytes;
        var countInBlock = 0;

        for (var sql : statements) {
            // Blank statements are skipped and do not count toward any block.
            if (sql == null || sql.isBlank()) continue;
            // Each statement runs as EXECUTE IMMEDIATE of a string literal, and its size is
            // measured in UTF-8 bytes because comments with non-ASCII text take more bytes than
            // characters.
            var line = "  EXECUTE IMMEDIATE " + toOraclePlSqlStringLiteral(sql) + ";\n";
            var lineBytes = line.getBytes(StandardCharsets.UTF_8).length;

            // The countInBlock > 0 test keeps an oversized first statement from producing an empty
            // BEGIN END; block; otherwise the full block is closed and a fresh one started before
            // the current line is added.
            if (countInBlock > 0 && (currentBytes + lineBytes) > MAX_COMMENT_PLSQL_BLOCK_BYTES) {
                current.append("END;");
                blocks.add(current.toString());
                current = new StringBuilder("BEGIN\n");
                currentBytes = baseBytes;
                countInBlock = 0;
            }
            current.append(line);
            currentBytes += lineBytes;
            countInBlock++;
        }

        // Closes the last block; if every statement was blank, nothing is added and the result is
        // an empty list.
        if (countInBlock > 0) {
            current.append("END;");
            blocks.add(current.toString());
        }
        return blocks;
    }

    /**
     * Builds a PL/SQL string literal for the given text, preferring Oracle's alternative quoting
     * so that embedded single quotes need no doubling; null becomes the empty literal ''.
     */
    public static String toOraclePlSqlStringLiteral(String sql) {
        if (sql == null) return "''";
        for (var pair : ORACLE_Q_DELIMITERS) {
            var open = pair[0];
            var close = pair[1];
            // A pair is usable when the text never contains its closing character followed by a
            // quote and does not end with that character, since either would end the literal
            // early; for COMMENT ON TABLE T IS 'a' the first pair fits and the result is
            // q'[COMMENT ON TABLE T IS 'a']'.
            if (!sql.contains(close + "'") && !sql.endsWith(close)) {
                return "q'" + open + sql + close + "'";
            }
        }
        // When all eight pairs are ruled out, standard quoting is used, with every single quote
        // doubled.
        return "'" + sql.replace("'", "''") + "'";
    }

    @Override
    public void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        // Statements are collected first and run together through executeStatements only after all
        // dictionary lookups have finished.
        var sqls = new ArrayList<String>();
        // The handled set holds TABLE.CONSTRAINT keys, so a foreign key reached both as outbound
        // from one listed table and as inbound to another is disabled only once.
        var handled = new HashSet<String>();
        // A blank schema gives a null owner, and the dictionary queries then search every owner
        // the session can see.
        var owner = schema != null && !schema.trim().isEmpty() ? schema.trim().toUpperCase() : null;

        for (var table : tables) {
            // Table names are upper-cased before the dictionary lookups because ALL_CONSTRAINTS
            // stores unquoted names in upper case.
            var tbl = table.getTableName().toUpperCase();
            var qualifiedTable = qualify(schema, table.getTableName());

            // Disable outbound FKs (this table -> parent)
            for (var fkName : listForeignKeys(conn, owner, tbl)) {
                if (handled.add(tbl + "." + fkName)) {
                    sqls.add("ALTER TABLE " + qualifiedTable + " DISABLE CONSTRAINT " + quoteIdentifier(fkName));
                }
            }

            // Disable inbound FKs (children -> this table)
            for (var fk : listInboundForeignKeys(conn, owner, tbl)) {
                // Child table names and owners come straight from the dictionary, so they are
                // qualified exactly as stored, in the child's own schema.
                var childTable = fk[0];
                var fkName = fk[1];
                if (handled.add(childTable + "." + fkName)) {
                    sqls.add("ALTER TABLE " + qualify(fk[2], childTable) + " DISABLE CONSTRAINT " + quoteIdentifier(fkName));
                }
            }

            // Disable triggers
            sqls.add("ALTER TABLE " + qualifiedTable + " DISABLE ALL TRIGGERS");
        }
        // The lookup helpers only log their failures, so whatever statements were gathered are
        // still run.
        executeStatements(conn, sqls);
    }

    @Override
    public void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        var sqls = new ArrayList<String>();
        var handled = new HashSet<String>();
        // A blank schema gives a null owner, so lookups span all visible owners, exactly as in the
        // disable pass.
        var owner = schema != null && !schema.trim().isEmpty() ? schema.trim().toUpperCase() : null;

        for (var table : tables) {
            var tbl = table.getTableName().toUpperCase();
            var qualifiedTable = qualify(schema, table.getTableName());

            // Enable outbound FKs
            for (var fkName : listForeignKeys(conn, owner, tbl)) {
                // Outbound keys are re-enabled with plain ENABLE, which in Oracle validates
                // existing rows. Because they are handled before inbound keys, a key reached both
                // ways gets this validating form.
                if (handled.add(tbl + "." + fkName)) {
                    sqls.add("ALTER TABLE " + qualifiedTable + " ENABLE CONSTRAINT " + quoteIdentifier(fkName));
                }
            }

            // Enable inbound FKs
            for (var fk : listInboundForeignKeys(conn, owner, tbl)) {
                var childTable = fk[0];
                var fkName = fk[1];
                if (handled.add(childTable + "." + fkName)) {
                    // Inbound keys use ENABLE NOVALIDATE, so rows already in the child table are
                    // not checked against the newly loaded parent data; only later changes are
                    // enforced.
                    sqls.add("ALTER TABLE " + qualify(fk[2], childTable) + " ENABLE NOVALIDATE CONSTRAINT " + quoteIdentifier(fkName));
                }
            }

            // Enable triggers
            sqls.add("ALTER TABLE " + qualifiedTable + " ENABLE ALL TRIGGERS");
        }
        executeStatements(conn, sqls);
    }

    /**
     * Lists the names of referential (type R) constraints declared on the given table, optionally
     * limited to one owner; an SQLException is logged and the rows read so far are returned, so
     * callers never fail on this lookup.
     */
    private List<String> listForeignKeys(Connection conn, String owner, String tableName) {
        var result = new ArrayList<String>();
        var queryFk = "SELECT CONSTRAINT_NAME FROM ALL_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'R' AND TABLE_NAME = ?" +
                      (owner != null ? " AND OWNER = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(queryFk)) {
            ps.setString(1, tableName);
            if (owner != null) {
                ps.setString(2, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            logger.warn("Could not query foreign keys for Oracle table {}: {}", tableName, e.getMessage());
        }
        return result;
    }

    /**
     * Finds foreign keys in any table that point at a primary or unique key of the given table, by
     * joining each R constraint to the constraint it references through R_CONSTRAINT_NAME and
     * R_OWNER. Each element is {child table, constraint name, child owner}, and errors are logged
     * and yield the rows read so far.
     */
    private List<String[]> listInboundForeignKeys(Connection conn, String owner, String tableName) {
        var result = new ArrayList<String[]>();
        var sql = "SELECT c.TABLE_NAME, c.CONSTRAINT_NAME, c.OWNER FROM ALL_CONSTRAINTS c " +
                  "JOIN ALL_CONSTRAINTS p ON p.CONSTRAINT_NAME = c.R_CONSTRAINT_NAME AND p.OWNER = c.R_OWNER " +
                  "WHERE c.CONSTRAINT_TYPE = 'R' AND p.CONSTRAINT_TYPE IN ('P','U') AND p.TABLE_NAME = ?" +
                  (owner != null ? " AND p.OWNER = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName);
            if (owner != null) {
                ps.setString(2, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
                }
            }
        } catch (SQLException e) {
            logger.warn("Could not query inbound foreign keys for Oracle table {}: {}", tableName, e.getMessage());
        }
        return result;
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedViews(Connection conn, String schema) throws SQLException {
        // Keyed by name, so a materialized view read after a view of the same name replaces that
        // entry while keeping the view's position in the order.
        var views = new LinkedHashMap<String, DatabaseDialect.SchemaObject>();
        var owner = schema != null && !schema.trim().isEmpty() ? schema.toUpperCase() : null;

        var sqlViews = "SELECT VIEW_NAME FROM ALL_VIEWS" + (owner != null ? " WHERE OWNER = ?" : "") + " ORDER BY VIEW_NAME";
        try (PreparedStatement ps = conn.prepareStatement(sqlViews)) {
            if (owner != null) ps.setString(1, owner);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    var vName = rs.getString(1);
                    views.put(vName, new DatabaseDialect.SchemaObject(vName, "VIEW"));
                }
            }
        } catch (SQLException e) {
            // A failure on either dictionary view is only logged, so the result may hold only
            // views, only materialized views, or nothing.
            logger.warn("Failed querying ALL_VIEWS: {}", e.getMessage());
        }

        var sqlMViews = "SELECT MVIEW_NAME FROM ALL_MVIEWS" + (owner != null ? " WHERE OWNER = ?" : "") + " ORDER BY MVIEW_NAME";
        try (PreparedStatement ps = conn.prepareStatement(sqlMViews)) {
            if (owner != null) ps.setString(1, owner);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    var mvName = rs.getString(1);
                    views.put(mvName, new DatabaseDialect.SchemaObject(mvName, "MATERIALIZED VIEW"));
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed querying ALL_MVIEWS: {}", e.getMessage());
        }

        return new ArrayList<>(views.values());
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Names only, in the same order as listDetailedViews.
        return listDetailedViews(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        var seqs = new ArrayList<String>();
        // Unlike the view listing, a failing query here propagates as SQLException to the caller;
        // ALL_SEQUENCES names its owner column SEQUENCE_OWNER.
        var sql = "SELECT SEQUENCE_NAME FROM ALL_SEQUENCES" + (schema != null && !schema.trim().isEmpty() ? " WHERE SEQUENCE_OWNER = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) ps.setString(1, schema.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    seqs.add(rs.getString(1));
                }
            }
        }
        return seqs;
    }

    @Override
    public List<String> listTriggers(Connection conn, String schema) throws SQLException {
        var trigs = new ArrayList<String>();
        // ALL_TRIGGERS is filtered on OWNER, the trigger's own owner, and errors propagate to the
        // caller as for sequences.
        var sql = "SELECT TRIGGER_NAME FROM ALL_TRIGGERS" + (schema != null && !schema.trim().isEmpty() ? " WHERE OWNER = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) ps.setString(1, schema.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    trigs.add(rs.getString(1));
                }
            }
        }
        return trigs;
    }

    /**
     * Cached NLS_CHARACTERSET of the database, shared by every extraction on this dialect
     * instance; it stays null until a read succeeds, so a failed read is retried on the next call.
     */
    private String databaseCharset = null;

    /**
     * The synchronized modifier stops concurrent callers racing on the cache; once set, the first
     * successful value is reused whatever connection is passed later.
     */
    private synchronized String getDatabaseCharset(Connection conn) {
        if (databaseCharset != null) return databaseCharset;
        var sql = "SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'";
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            if (rs.next()) databaseCharset = rs.getString(1);
        } catch (Exception ex) {
            logger.debug("Failed to read NLS_CHARACTERSET: {}", ex.getMessage());
        }
        return databaseCharset;
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedRoutines(Connection conn, String schema) throws SQLException {
        // The name#type keys let one name appear once per type, so a PACKAGE and a TYPE both named
        // X are both kept, while putIfAbsent keeps the first row for a repeated key.
        var procs = new LinkedHashMap<String, DatabaseDialect.SchemaObject>(); // Key: name#type
        // The ORDER BY sorts by name and, within a name, puts PACKAGE first and JAVA SOURCE
        // second, which fixes the order of the returned list.
        var sql = "SELECT OBJECT_NAME, OBJECT_TYPE FROM ALL_OBJECTS WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION', 'PACKAGE', 'JAVA SOURCE', 'TYPE')" +
                  (schema != null && !schema.trim().isEmpty() ? " AND OWNER = ?" : "") +
                  " ORDER BY OBJECT_NAME, CASE OBJECT_TYPE WHEN 'PACKAGE' THEN 1 WHEN 'JAVA SOURCE' THEN 2 ELSE 3 END";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) ps.setString(1, schema.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    var name = rs.getString(1);
                    var type = rs.getString(2);
                    procs.putIfAbsent(name + "#" + type, new DatabaseDialect.SchemaObject(name, type));
                }
            }
        }
        return new ArrayList<>(procs.values());
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        return listDetailedRoutines(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        // Type and owner are normalised to upper case, while the name keeps its case in
        // originalName and is also tried as upperName, because quoted Oracle names may be mixed
        // case.
        var effType = objectType != null ? objectType.trim().toUpperCase() : "";
        var owner = schema != null && !schema.trim().isEmpty() ? schema.trim().toUpperCase() : null;
        var originalName = objectName != null ? objectName.trim() : "";
        var upperName = originalName.toUpperCase();

        // Heuristic for ambiguous "ROUTINE" or incorrectly classified objects
        if (effType.isEmpty() || "ROUTINE".equals(effType) || "VIEW".equals(effType)) {
            String exactType = null;
            // Rows whose name matches exactly in case sort first, then by type priority:
            // materialized view, Java source, package, type, others; only the first row is used.
            var findTypeSql = "SELECT OBJECT_TYPE FROM ALL_OBJECTS WHERE (OBJECT_NAME = ? OR OBJECT_NAME = ?)" +
                              (owner != null ? " AND OWNER = ?" : "") +
                              " ORDER BY CASE WHEN OBJECT_NAME = ? THEN 1 ELSE 2 END, " +
                              "CASE OBJECT_TYPE WHEN 'MATERIALIZED VIEW' THEN 1 WHEN 'JAVA SOURCE' THEN 2 WHEN 'PACKAGE' THEN 3 WHEN 'TYPE' THEN 4 ELSE 5 END";
            try (var ps = conn.prepareStatement(findTypeSql)) {
                ps.setString(1, originalName);
                ps.setString(2, upperName);
                // Bind positions depend on whether the OWNER filter is present: the exact-name
                // parameter of the ORDER BY is number 4 with an owner and number 3 without.
                if (owner != null) {
                    ps.setString(3, owner);
                    ps.setString(4, originalName);
                } else {
                    ps.setString(3, originalName);
                }
                try (var rs = ps.executeQuery()) {
                    if (rs.next()) {
                        exactType = rs.getString(1);
                    }
                }
            } catch (SQLException ex) {
                logger.warn("Failed to detect exact object type for {}: {}", originalName, ex.getMessage());
            }
            // When nothing is found, the caller's type stays in effect.
            if (exactType != null) {
                effType = exactType;
            }
        }

        // Read once here (cached) and passed to every repairEncoding call below; it may be null if
        // the read failed.
        var dbCharset = getDatabaseCharset(conn);

        // 1. JAVA SOURCE special logic (DBMS_METADATA, then ALL_SOURCE)
        if ("JAVA SOURCE".equals(effType)) {
            var javaDdl = getJavaSource(conn, owner, originalName);
            if (javaDdl != null && !javaDdl.isBlank()) {
                javaDdl = CharsetDetectorUtil.repairEncoding(javaDdl, dbCharset);
                return DdlCleaner.cleanDdl(javaDdl);
            }
        }

        // 2. DBMS_METADATA extraction
        var metaType = effType;
        // DBMS_METADATA type names use underscores where the dictionary uses spaces, so the two
        // multi-word types are renamed.
        if ("MATERIALIZED VIEW".equals(effType) || "MVIEW".equals(effType)) {
            metaType = "MATERIALIZED_VIEW";
        } else if ("JAVA SOURCE".equals(effType)) {
            metaType = "JAVA_SOURCE";
        }

        // An unresolved ROUTINE or an empty type has no DBMS_METADATA type, so it skips straight
        // to ALL_SOURCE or the base dialect.
        if (!"ROUTINE".equals(effType) && !effType.isEmpty()) {
            try {
                var ddl = fetchDdlViaDbmsMetadata(conn, owner, originalName, metaType);
                // The upper-case name is tried only when it differs, which covers a caller that
                // passed an unquoted name in lower or mixed case.
                if (ddl == null && !originalName.equals(upperName)) {
                    ddl = fetchDdlViaDbmsMetadata(conn, owner, upperName, metaType);
                }

                // Append the package body if the type is PACKAGE
                if ("PACKAGE".equals(effType)) {
                    // Fetching the package body is best-effort: any failure is swallowed and the
                    // specification alone is used. Specification and body are joined by a line
                    // holding only /.
                    try {
                        var bodyDdl = fetchDdlViaDbmsMetadata(conn, owner, originalName, "PACKAGE_BODY");
                        if (bodyDdl == null && !originalName.equals(upperName)) {
                            bodyDdl = fetchDdlViaDbmsMetadata(conn, owner, upperName, "PACKAGE_BODY");
                        }
                        if (bodyDdl != null && !bodyDdl.isBlank()) {
                            ddl = ddl + "\n/\n" + bodyDdl;
                        }
                    } catch (Exception ignored) {
                    }
                }

                if (ddl != null && !ddl.isBlank()) {
                    ddl = CharsetDetectorUtil.repairEncoding(ddl, dbCharset);
                    return DdlCleaner.cleanDdl(ddl);
                }
            } catch (SQLException e) {
                // A failed GET_DDL is logged rather than thrown, so source-based types still get
                // the ALL_SOURCE attempt.
                logger.warn("DBMS_METADATA.GET_DDL failed for {} (as {}) {}: {}", effType, metaType, originalName, e.getMessage());
            }
        }

        // 3. ALL_SOURCE Fallback (Source-based objects)
        if ("ROUTINE".equals(effType) || "FUNCTION".equals(effType) || "PROCEDURE".equals(effType) ||
            "PACKAGE".equals(effType) || "PACKAGE BODY".equals(effType) || "TYPE".equals(effType) ||
            "TRIGGER".equals(effType)) {

            // ALL_SOURCE text is used only for source-based types, and only when it is not blank.
            var sourceDdl = getSourceFromAllSource(conn, owner, originalName, effType);
            if (sourceDdl != null && !sourceDdl.isBlank()) {
                sourceDdl = CharsetDetectorUtil.repairEncoding(sourceDdl, dbCharset);
                return DdlCleaner.cleanDdl(sourceDdl);
            }
        }

        // 4. Fall back to the base dialect
        var superDdl = super.extractObjectDdl(conn, schema, objectName, objectType);
        if (superDdl != null) {
            superDdl = CharsetDetectorUtil.repairEncoding(superDdl, dbCharset);
        }
        return superDdl;
    }

    /**
     * Works in two stages: DBMS_METADATA under the given name and its upper-case form, then
     * ALL_SOURCE lines joined in LINE order; returns null when neither yields text.
     */
    private String getJavaSource(Connection conn, String owner, String name) {
        var upperName = name != null ? name.toUpperCase() : "";
        for (var candidateName : List.of(name, upperName)) {
            if (candidateName == null || candidateName.isBlank()) {
                continue;
            }
            try {
                var ddl = fetchDdlViaDbmsMetadata(conn, owner, candidateName, "JAVA_SOURCE");
                if (ddl != null && !ddl.isBlank()) {
                    return ddl;
                }
            } catch (Exception ignored) {
                // Try dictionary fallback below.
            }
        }

        // The NAME = ? OR UPPER(NAME) = ? test matches the exact name or any stored name whose
        // upper case equals the upper-cased input.
        var sql = "SELECT TEXT FROM ALL_SOURCE " +
                  "WHERE (NAME = ? OR UPPER(NAME) = ?)" + (owner != null ? " AND OWNER = ?" : "") + " AND TYPE = 'JAVA SOURCE' " +
                  "ORDER BY LINE";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setString(2, upperName);
            if (owner != null) {
                ps.setString(3, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                StringBuilder sb = new StringBuilder();
                boolean hasRows = false;
                while (rs.next()) {
                    hasRows = true;
                    var line = rs.getString(1);
                    if (line != null) {
                        sb.append(line);
                    }
                }
                if (hasRows) {
                    var code = sb.toString().trim();
                    // ALL_SOURCE holds only the Java text, so it is wrapped in CREATE OR REPLACE
                    // AND RESOLVE JAVA SOURCE NAMED with the name as given. Text that already
                    // starts with CREATE only gets a trailing / when it has no terminator.
                    if (!code.toUpperCase().startsWith("CREATE")) {
                        // Wrap the raw source in a CREATE statement terminated by /
                        code = "CREATE OR REPLACE AND RESOLVE JAVA SOURCE NAMED \"" + name + "\" AS\n" + code + "\n/";
                    } else if (!code.endsWith("/") && !code.endsWith(";")) {
                        code += "\n/";
                    }
                    return code;
                }
            }
        } catch (SQLException ex) {
            logger.warn("ALL_SOURCE extraction for JAVA SOURCE {} failed: {}", name, ex.getMessage());
        }
        return null;
    }

    /**
     * Sets session transforms so GET_DDL leaves out storage, tablespace, segment attributes and
     * the trailing terminator. These settings stay in force on the connection for later calls; if
     * they cannot be set, the error is ignored and the DDL is fetched with whatever transforms
     * apply.
     */
    private String fetchDdlViaDbmsMetadata(Connection conn, String owner, String name, String type) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute("BEGIN DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'STORAGE', false); " +
                    "DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'TABLESPACE', false); " +
                    "DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'SEGMENT_ATTRIBUTES', false); " +
                    "DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'SQLTERMINATOR', false); END;");
        } catch (Exception ignored) {
            // May lack priv or parameter, safely ignore
        }

        // GET_DDL takes the object type, name and schema in that order; for a missing object
        // Oracle raises ORA-31603, which gives null so the caller can try another name; any other
        // error reaches the caller as SQLException.
        var sql = "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) FROM DUAL";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, type);
            ps.setString(2, name);
            ps.setString(3, owner);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    var clob = rs.getClob(1);
                    // The whole CLOB is read in one call; getSubString positions start at 1, and
                    // the length is cast to int.
                    var raw = clob != null ? clob.getSubString(1, (int) clob.length()) : null;
                    return DdlCleaner.cleanDdl(raw);
                }
            }
        } catch (SQLException e) {
            if (e.getErrorCode() != 31603) throw e;
        }
        return null;
    }

    /**
     * Rebuilds CREATE statements from ALL_SOURCE rows. Packages and types fetch specification and
     * body together, other known types are limited to their own type, and ROUTINE gets no type
     * filter.
     */
    private String getSourceFromAllSource(Connection conn, String owner, String name, String effType) {
        var upperName = name != null ? name.toUpperCase() : "";
        String typeFilter = "";
        if ("PACKAGE".equals(effType) || "PACKAGE BODY".equals(effType)) {
            typeFilter = " AND TYPE IN ('PACKAGE', 'PACKAGE BODY')";
        } else if ("TYPE".equals(effType)) {
            typeFilter = " AND TYPE IN ('TYPE', 'TYPE BODY')";
        } else if ("PROCEDURE".equals(effType)) {
            typeFilter = " AND TYPE = 'PROCEDURE'";
        } else if ("FUNCTION".equals(effType)) {
            typeFilter = " AND TYPE = 'FUNCTION'";
        } else if ("TRIGGER".equals(effType)) {
            typeFilter = " AND TYPE = 'TRIGGER'";
        }

        // Specification rows (PACKAGE or TYPE) sort before all others, then by LINE, so a body
        // follows its specification.
        var sql = "SELECT TYPE, TEXT FROM ALL_SOURCE WHERE (NAME = ? OR NAME = ?)" + (owner != null ? " AND OWNER = ?" : "") + typeFilter +
                  " ORDER BY CASE TYPE WHEN 'PACKAGE' THEN 1 WHEN 'TYPE' THEN 1 ELSE 2 END, LINE";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setString(2, upperName);
            if (owner != null) {
                ps.setString(3, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                StringBuilder sb = new StringBuilder();
                String currentType = null;
                boolean hasRows = false;
                while (rs.next()) {
                    hasRows = true;
                    var type = rs.getString(1);
                    var line = rs.getString(2);
                    // At each change of TYPE, a / line closes the previous unit, and a unit whose
                    // first line lacks CREATE is prefixed; a first line PACKAGE BODY PKG AS
                    // becomes CREATE OR REPLACE PACKAGE BODY PKG AS.
                    if (currentType != null && !currentType.equals(type)) {
                        sb.append("\n/\n");
                        if (line != null && !line.toUpperCase().trim().startsWith("CREATE")) {
                            sb.append("CREATE OR REPLACE ");
                        }
                    } else if (currentType == null && line != null && !line.toUpperCase().trim().startsWith("CREATE")) {
                        sb.append("CREATE OR REPLACE ");
                    }
                    currentType = type;
                    if (line != null) {
                        sb.append(line);
                    }
                }
                if (hasRows) {
                    var code = sb.toString().trim();
                    // A trailing / is added unless the text already ends with / or ;, so the last
                    // unit is terminated the same way as the earlier ones.
                    if (!code.endsWith("/") && !code.endsWith(";")) {
                        code += "\n/";
                    }
                    return code;
                }
            }
        } catch (SQLException ex) {
            logger.warn("ALL_SOURCE extraction failed for {}: {}", name, ex.getMessage());
        }
        return null;
    }
}
