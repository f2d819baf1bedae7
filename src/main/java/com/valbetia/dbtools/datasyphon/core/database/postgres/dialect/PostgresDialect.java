/*
 * PostgreSQL dialect that builds INSERT and ON CONFLICT upsert SQL, drop and truncate statements,
 * and reads the system catalogs to list views, sequences, triggers and routines and to rebuild
 * their DDL. Methods that take a schema treat null or blank as "public" for catalog lookups.
 * Several catalog queries catch SQLException, roll back the connection when autocommit is off, and
 * then log, fall back or continue. This is needed because PostgreSQL refuses further statements in
 * a transaction after an error.
 */
package com.valbetia.dbtools.datasyphon.core.database.postgres.dialect;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PostgresDialect extends BaseDialect {

    // Key words that PostgreSQL does not accept bare as a table or column name.
    private static final Set<String> RESERVED_WORDS = Set.of(("all analyse analyze and any array as asc asymmetric"
            + " authorization binary both case cast check collate collation column concurrently constraint create cross"
            + " current_catalog current_date current_role current_schema current_time current_timestamp current_user"
            + " default deferrable desc distinct do else end except false fetch for foreign freeze from full grant group"
            + " having ilike in initially inner intersect into is isnull join lateral leading left like limit localtime"
            + " localtimestamp natural not notnull null offset on only or order outer overlaps placing primary references"
            + " returning right select session_user similar some symmetric system_user table tablesample then to trailing"
            + " true union unique user using variadic verbose when where window with").split(" "));

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.POSTGRESQL;
    }

    @Override
    protected String formatVirtualColumnDefinition(ColumnMetadata col, String def) {
        // A definition that already starts with "generated always as", in any case, is appended as
        // is. Otherwise a leading AS is dropped, the rest is wrapped in parentheses unless it
        // already starts with one, and it becomes a stored generated column. For example, column
        // total with def a+b or AS (a+b) gives: total <mapped type> GENERATED ALWAYS AS (a+b) STORED.
        if (def.toLowerCase().startsWith("generated always as")) {
            return quoteIdentifier(col.getName()) + " " + mapColumnType(col) + " " + def;
        }
        String body = def.toLowerCase().startsWith("as (") || def.toLowerCase().startsWith("as(") ? def.substring(2).trim() : def;
        String expr = body.startsWith("(") ? body : "(" + body + ")";
        return quoteIdentifier(col.getName()) + " " + mapColumnType(col) + " GENERATED ALWAYS AS " + expr + " STORED";
    }

    @Override
    public String buildInsertStatement(TableMetadata table, List<ColumnMetadata> insertCols, String targetSchema) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append(qualify(targetSchema, table.getTableName())).append(" (");
        
        StringBuilder placeholders = new StringBuilder();
        // Builds the column list and the placeholder list together, one "?" per column with commas
        // between them. Three columns a, b, c give "(a, b, c)" and "(?, ?, ?)".
        for (int c = 0; c < insertCols.size(); c++) {
            insertSql.append(quoteIdentifier(insertCols.get(c).getName()));
            placeholders.append("?");
            if (c < insertCols.size() - 1) {
                insertSql.append(", ");
                placeholders.append(", ");
            }
        }
        
        // Checks every column of the table, not just the inserted ones. If any is an identity
        // column, OVERRIDING SYSTEM VALUE is added so PostgreSQL accepts explicit values for
        // GENERATED ALWAYS identity columns instead of rejecting them.
        boolean hasIdentity = table.getColumns().stream()
                .anyMatch(ColumnMetadata::isIdentity);
        
        if (hasIdentity) {
            insertSql.append(") OVERRIDING SYSTEM VALUE VALUES (").append(placeholders).append(")");
        } else {
            insertSql.append(") VALUES (").append(placeholders).append(")");
        }
        
        return insertSql.toString();
    }

    @Override
    public String buildUpsertStatement(TableMetadata table, List<ColumnMetadata> insertCols, String targetSchema) {
        // Returns null rather than SQL when no key columns are found, so callers must treat null
        // as "no upsert possible".
        List<ColumnMetadata> pkCols = resolvePrimaryKeyColumns(table, insertCols);
        if (pkCols.isEmpty()) return null;

        // Key names are upper-cased with Locale.ROOT so the match against inserted columns ignores
        // case. Null names are skipped, so they never match.
        Set<String> pkSet = new HashSet<>();
        for (ColumnMetadata pk : pkCols) {
            if (pk.getName() != null) {
                pkSet.add(pk.getName().toUpperCase(Locale.ROOT));
            }
        }

        StringBuilder sb = new StringBuilder(buildInsertStatement(table, insertCols, targetSchema));
        // The conflict target is the primary-key column list, in resolved order.
        sb.append(" ON CONFLICT (");
        for (int i = 0; i < pkCols.size(); i++) {
            sb.append(quoteIdentifier(pkCols.get(i).getName()));
            if (i < pkCols.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append(") ");

        // Columns left out of SET are the key columns and GENERATED ALWAYS identity columns.
        // Identity columns BY DEFAULT stay updatable. A column with a null name gets key "" and is
        // always kept, because null key names never enter pkSet.
        List<ColumnMetadata> updateCols = new ArrayList<>();
        for (ColumnMetadata col : insertCols) {
            String colKey = col.getName() != null ? col.getName().toUpperCase(Locale.ROOT) : "";
            boolean isAlwaysIdentity = col.isIdentity() && "ALWAYS".equalsIgnoreCase(col.getIdentityGeneration());
            
            if (!pkSet.contains(colKey) && !isAlwaysIdentity) {
                updateCols.add(col);
            }
        }

        // With table (id PK, name), inserting both columns gives ON CONFLICT (id) DO UPDATE SET
        // name = EXCLUDED.name. Inserting only id leaves nothing to update, so the result is DO
        // NOTHING.
        if (updateCols.isEmpty()) {
            sb.append("DO NOTHING");
        } else {
            sb.append("DO UPDATE SET ");
            for (int i = 0; i < updateCols.size(); i++) {
                String qCol = quoteIdentifier(updateCols.get(i).getName());
                sb.append(qCol).append(" = EXCLUDED.").append(qCol);
                if (i < updateCols.size() - 1) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }

    @Override
    public void dropTriggerIfExists(Connection conn, String schema, String triggerName, String tableName) throws SQLException {
        // DROP TRIGGER needs an ON clause, so a blank table name issues no SQL. The table name is
        // appended as given, without quoting, and put in the schema when it names none. A failure
        // rolls the transaction back when autocommit is off and is passed on to the caller.
        if (tableName == null || tableName.isBlank()) return;
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("DROP TRIGGER IF EXISTS " + qualify(null, triggerName) + " ON "
                    + (schema != null && !schema.isBlank() && !tableName.contains(".") ? quoteIdentifier(schema.trim()) + "." : "") + tableName);
        } catch (SQLException e) {
            rollbackQuietlyIfNeeded(conn);
            throw e;
        }
    }

    @Override
    public void dropMaterializedViewIfExists(Connection conn, String schema, String viewName) throws SQLException {
        // CASCADE also drops objects that depend on the view. As with triggers, a failure rolls the
        // transaction back when autocommit is off and is passed on to the caller.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("DROP MATERIALIZED VIEW IF EXISTS " + qualify(schema, viewName) + " CASCADE");
        } catch (SQLException e) {
            rollbackQuietlyIfNeeded(conn);
            throw e;
        }
    }

    @Override
    public String adaptTriggerDdl(Connection conn, String ddl) {
        try {
            // Servers at major version 14 or later keep the DDL unchanged. On a version 13 server,
            // the first CREATE OR REPLACE TRIGGER becomes CREATE TRIGGER. If the metadata cannot
            // be read, the DDL is returned unchanged.
            boolean isPg14Plus = conn.getMetaData().getDatabaseMajorVersion() >= 14;
            if (isPg14Plus) {
                return ddl;
            }
            // Fallback for older Postgres versions that do not support CREATE OR REPLACE TRIGGER
            return ddl.replaceFirst("(?i)\\bCREATE\\s+OR\\s+REPLACE\\s+TRIGGER\\b", "CREATE TRIGGER");
        } catch (Exception e) {
            return ddl;
        }
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // Null becomes an empty string. Lower-case names made of letters, digits, _ and $ that
        // are not reserved words are returned bare after trimming, so order_items stays as it is.
        // Anything else is quoted with embedded double quotes doubled, so Order Items becomes
        // "Order Items", a mixed-case Users keeps its case as "Users" and order becomes "order".
        if (identifier == null) return "";
        String trimmed = identifier.trim();
        if (trimmed.matches("^[a-z_][a-z0-9_$]*$") && !RESERVED_WORDS.contains(trimmed)) {
            return trimmed;
        }
        return "\"" + trimmed.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        // CASCADE also truncates tables that reference this one through foreign keys.
        return "TRUNCATE TABLE " + qualify(schema, tableName) + " CASCADE";
    }

    @Override
    public void ensureSchemaExists(Connection conn, String schema) throws SQLException {
        // A null or blank schema is a no-op. IF NOT EXISTS lets repeated calls succeed, and unlike
        // the drop helpers, errors here propagate to the caller.
        if (schema == null || schema.isBlank()) {
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE SCHEMA IF NOT EXISTS " + quoteIdentifier(schema.trim()));
        }
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        return "DROP TABLE IF EXISTS " + qualify(schema, tableName) + " CASCADE";
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        // PostgreSQL index names are scoped to the schema, so the table name is not needed and not
        // used.
        return "DROP INDEX IF EXISTS " + qualify(schema, indexName) + " CASCADE";
    }

    @Override
    public void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        // PostgreSQL supports session_replication_role = 'replica' to skip foreign key constraints and triggers
        executeStatements(conn, Collections.singletonList("SET session_replication_role = 'replica';"));
    }

    @Override
    public void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        // Restores the default replication role. The setting is per session, so this must run on
        // the same connection that the disable call used. The schema and table arguments are not
        // used by either method.
        executeStatements(conn, Collections.singletonList("SET session_replication_role = 'origin';"));
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedViews(Connection conn, String schema) throws SQLException {
        // A LinkedHashMap keyed by name keeps the query order. Materialized views are queried
        // second, so one that shares a name with a view replaces that entry in place.
        Map<String, DatabaseDialect.SchemaObject> views = new LinkedHashMap<>();
        String effSchema = (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public";

        // Query standard Views
        String sqlViews = "SELECT table_name FROM information_schema.views WHERE table_schema = ? ORDER BY table_name";
        try (PreparedStatement ps = conn.prepareStatement(sqlViews)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String vName = rs.getString(1);
                    views.put(vName, new DatabaseDialect.SchemaObject(vName, "VIEW"));
                }
            }
        } catch (SQLException e) {
            // A failure here is logged after the rollback, and the materialized-view query still
            // runs, so a partial list can be returned.
            rollbackQuietlyIfNeeded(conn);
            logger.warn("Failed querying information_schema.views: {}", e.getMessage());
        }

        // Query Materialized Views from pg_matviews
        String sqlMatviews = "SELECT matviewname FROM pg_matviews WHERE schemaname = ? ORDER BY matviewname";
        try (PreparedStatement ps = conn.prepareStatement(sqlMatviews)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String mvName = rs.getString(1);
                    views.put(mvName, new DatabaseDialect.SchemaObject(mvName, "MATERIALIZED VIEW"));
                }
            }
        } catch (SQLException e) {
            rollbackQuietlyIfNeeded(conn);
            logger.warn("Failed querying pg_matviews: {}", e.getMessage());
        }

        return new ArrayList<>(views.values());
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Built from the detailed list, so materialized views are included alongside plain views.
        return listDetailedViews(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        List<String> seqs = new ArrayList<>();
        // There is no ORDER BY, so the row order is whatever the server returns. Unlike the view
        // listing, errors propagate.
        String sql = "SELECT sequence_name FROM information_schema.sequences WHERE sequence_schema = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) seqs.add(rs.getString(1));
            }
        }
        return seqs;
    }

    @Override
    public List<String> listTriggers(Connection conn, String schema) throws SQLException {
        List<String> trigs = new ArrayList<>();
        String effSchema = (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public";
        // DISTINCT is used because one trigger name can exist on several tables in a schema. NOT
        // tgisinternal leaves out system-generated triggers such as those behind foreign keys.
        String sql = "SELECT DISTINCT t.tgname FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = ? AND NOT t.tgisinternal ORDER BY t.tgname";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) trigs.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            // The rollback has to happen first, or the fallback query would fail in the aborted
            // transaction. Errors from the fallback itself propagate.
            rollbackQuietlyIfNeeded(conn);

            logger.warn("Querying pg_trigger failed ({}), falling back to information_schema.triggers", ex.getMessage());
            String fbSql = "SELECT DISTINCT trigger_name FROM information_schema.triggers WHERE trigger_schema = ? ORDER BY trigger_name";
            try (PreparedStatement ps = conn.prepareStatement(fbSql)) {
                ps.setString(1, effSchema);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) trigs.add(rs.getString(1));
                }
            }
        }
        return trigs;
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedRoutines(Connection conn, String schema) throws SQLException {
        List<DatabaseDialect.SchemaObject> routines = new ArrayList<>();
        String effSchema = (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public";

        // Each row gives a signature such as add_item(integer, text) and a type. prokind 'p' maps
        // to PROCEDURE, and every other kind, including aggregates, maps to FUNCTION.
        String sql = "SELECT p.proname || '(' || pg_get_function_identity_arguments(p.oid) || ')' AS routine_sig, " +
                "CASE WHEN p.prokind = 'p' THEN 'PROCEDURE' ELSE 'FUNCTION' END AS routine_type " +
                "FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = ? ORDER BY p.proname";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    routines.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        } catch (SQLException ex) {
            rollbackQuietlyIfNeeded(conn);
            logger.warn("pg_proc.prokind query failed ({}), falling back to standard routine listing", ex.getMessage());

            // Passes the caller's original schema. listProceduresAndFunctions applies the same
            // "public" default itself, and every routine it returns is labelled FUNCTION.
            for (String r : listProceduresAndFunctions(conn, schema)) {
                routines.add(new DatabaseDialect.SchemaObject(r, "FUNCTION"));
            }
        }
        return routines;
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        List<String> routines = new ArrayList<>();
        String sql = "SELECT p.proname || '(' || pg_get_function_identity_arguments(p.oid) || ')' AS routine_sig " +
                "FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = ? ORDER BY p.proname";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) routines.add(rs.getString(1));
            }
        }
        return routines;
    }

    /**
     * Emits one DO block per domain in the schema. The block catches duplicate_object, so
     * replaying it where the domain already exists is a no-op. Only the base type and its
     * modifiers are carried over.
     */
    public List<String> extractDomains(Connection conn, String schema) throws SQLException {
        List<String> ddlList = new ArrayList<>();
        String effSchema = (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public";
        String sql = "SELECT t.typname, pg_catalog.format_type(t.typbasetype, t.typtypmod) AS base_type " +
                "FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace " +
                "WHERE t.typtype = 'd' AND n.nspname = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String dName = rs.getString(1);
                    String bType = rs.getString(2);
                    ddlList.add("DO $$ BEGIN CREATE DOMAIN " + qualify(effSchema, dName) +
                            " AS " + bType + "; EXCEPTION WHEN duplicate_object THEN NULL; END $$;");
                }
            }
        }
        return ddlList;
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        // Tables get null here; this method does not produce table DDL.
        if ("TABLE".equalsIgnoreCase(objectType)) {
            return null;
        }

        String effSchema = (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public";

        // Accepts four spellings for the view kinds. The catalog query then uses relkind to tell a
        // plain view ('v') from a materialized one ('m').
        if ("VIEW".equalsIgnoreCase(objectType) || "MATERIALIZED VIEW".equalsIgnoreCase(objectType)
                || "MATERIALIZED_VIEW".equalsIgnoreCase(objectType) || "MVIEW".equalsIgnoreCase(objectType)) {

            // 1. Try pg_catalog view definition generator
            String sql = "SELECT pg_get_viewdef(c.oid, true), c.relkind " +
                    "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace " +
                    "WHERE n.nspname = ? AND c.relname = ? AND c.relkind IN ('v', 'm')";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String def = rs.getString(1);
                        String relkind = rs.getString(2);
                        if (def != null && !def.isBlank()) {
                            // A materialized view has no OR REPLACE form, so it is emitted with IF
                            // NOT EXISTS and a trailing ';'. The DDL of each of its indexes from
                            // pg_indexes follows on its own line, each ending in ';'. Names are
                            // qualified with the caller's schema argument, not the "public"
                            // default.
                            if ("m".equalsIgnoreCase(relkind)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("CREATE MATERIALIZED VIEW IF NOT EXISTS ")
                                        .append(qualify(schema, objectName))
                                        .append(" AS\n").append(def.trim());
                                if (!def.trim().endsWith(";")) sb.append(";");

                                List<String> idxDdls = extractIndexesForRelation(conn, effSchema, objectName);
                                for (String idxDdl : idxDdls) {
                                    sb.append("\n").append(idxDdl);
                                    if (!idxDdl.endsWith(";")) sb.append(";");
                                }
                                return sb.toString();
                            }
                            // A plain view is emitted as CREATE OR REPLACE VIEW with no trailing
                            // semicolon added.
                            return "CREATE OR REPLACE VIEW " + qualify(schema, objectName) + " AS\n" + def.trim();
                        }
                    }
                }
            }

            // 2. Fallback to information_schema if pg_get_viewdef returned no definition
            String fbSql = "SELECT view_definition FROM information_schema.views WHERE table_schema = ? AND table_name = ?";
            // Reached when no catalog row matched or the definition was blank.
            try (PreparedStatement ps = conn.prepareStatement(fbSql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return "CREATE OR REPLACE VIEW " + qualify(schema, objectName) + " AS\n" + rs.getString(1);
                    }
                }
            }
        } else if ("SEQUENCE".equalsIgnoreCase(objectType)) {
            String sql = "SELECT sequencename, data_type, start_value, min_value, max_value, increment_by, cycle, cache_size, last_value " +
                    "FROM pg_sequences WHERE schemaname = ? AND sequencename = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String seqName = rs.getString("sequencename");
                        String dType = rs.getString("data_type");
                        long startVal = rs.getLong("start_value");
                        long minVal = rs.getLong("min_value");
                        long maxVal = rs.getLong("max_value");
                        long incBy = rs.getLong("increment_by");
                        boolean cycle = rs.getBoolean("cycle");
                        long cache = rs.getLong("cache_size");
                        // Read through getObject first so that a null last_value, meaning the
                        // sequence has not been used yet, stays null instead of becoming 0.
                        Long lastVal = rs.getObject("last_value") != null ? rs.getLong("last_value") : null;

                        StringBuilder sb = new StringBuilder();
                        // START WITH uses last_value when it is known and start_value otherwise,
                        // and a cache of 0 is raised to 1. For example, last_value 42 gives START
                        // WITH 42 followed by setval(..., 42, true), so the next nextval returns
                        // 42 + increment. setval also moves a sequence that already existed, which
                        // IF NOT EXISTS would otherwise leave untouched.
                        sb.append("CREATE SEQUENCE IF NOT EXISTS ")
                                .append(qualify(schema, seqName))
                                .append(" AS ").append(dType)
                                .append(" INCREMENT BY ").append(incBy)
                                .append(" MINVALUE ").append(minVal)
                                .append(" MAXVALUE ").append(maxVal)
                                .append(" START WITH ").append(lastVal != null ? lastVal : startVal)
                                .append(" CACHE ").append(cache > 0 ? cache : 1)
                                .append(cycle ? " CYCLE" : " NO CYCLE")
                                .append(";\n");
                        if (lastVal != null) {
                            sb.append("SELECT setval('").append(qualify(schema, seqName)).append("', ").append(lastVal).append(", true);");
                        }
                        return sb.toString();
                    }
                }
            }
        } else if ("TRIGGER".equalsIgnoreCase(objectType)) {
            String sql = "SELECT pg_get_triggerdef(t.oid, true) FROM pg_trigger t " +
                    "JOIN pg_class c ON c.oid = t.tgrelid " +
                    "JOIN pg_namespace n ON n.oid = c.relnamespace " +
                    "WHERE n.nspname = ? AND t.tgname = ? AND NOT t.tgisinternal LIMIT 1";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String def = rs.getString(1);
                        if (def != null && !def.isBlank()) {
                            // The same trigger name can exist on several tables, so LIMIT 1
                            // returns the definition from only one of them. A semicolon is
                            // appended so the statement can be replayed.
                            return def.trim() + ";";
                        }
                    }
                }
            }
        } else if ("ROUTINE".equalsIgnoreCase(objectType) || "PROCEDURE".equalsIgnoreCase(objectType) || "FUNCTION".equalsIgnoreCase(objectType)) {
            // objectName matches either the full signature as produced by listDetailedRoutines, or
            // the bare routine name. For an overloaded bare name, LIMIT 1 returns only one of the
            // overloads. Aggregates are left out, since pg_get_functiondef refuses them.
            String sql = "SELECT pg_get_functiondef(p.oid) FROM pg_proc p " +
                    "JOIN pg_namespace n ON n.oid = p.pronamespace " +
                    "WHERE n.nspname = ? AND (  (p.proname || '(' || pg_get_function_identity_arguments(p.oid) || ')') = ? OR p.proname = ?) " +
                    "AND NOT EXISTS (SELECT 1 FROM pg_aggregate a WHERE a.aggfnoid = p.oid) LIMIT 1";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                ps.setString(3, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String def = rs.getString(1);
                        if (def != null && !def.isBlank()) {
                            return def.trim() + ";";
                        }
                    }
                }
            }
        }

        // Unrecognized types, and lookups that found no usable definition, are delegated to the
        // base dialect.
        return super.extractObjectDdl(conn, schema, objectName, objectType);
    }

    @Override
    public String extractTriggerFunctionDdl(Connection conn, String schema, String triggerName) throws SQLException {
        String effSchema = (schema != null && !schema.trim().isEmpty()) ? schema.trim() : "public";
        // tgfoid is the OID of the function the trigger executes, so this returns that function's
        // definition, not the trigger's. It returns null when no matching user trigger exists.
        String sql = "SELECT pg_get_functiondef(t.tgfoid) FROM pg_trigger t " +
                "JOIN pg_class c ON c.oid = t.tgrelid " +
                "JOIN pg_namespace n ON n.oid = c.relnamespace " +
                "WHERE n.nspname = ? AND t.tgname = ? AND NOT t.tgisinternal AND t.tgfoid > 0 LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effSchema);
            ps.setString(2, triggerName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String def = rs.getString(1);
                    if (def != null && !def.isBlank()) return def.trim() + ";";
                }
            }
        }
        return null;
    }

    /**
     * Lists the index definitions of one relation. On failure it logs at debug level and returns
     * whatever was collected, so the materialized-view DDL is still produced without some or all
     * of its indexes.
     */
    private List<String> extractIndexesForRelation(Connection conn, String schema, String relName) {
        List<String> list = new ArrayList<>();
        String sql = "SELECT indexdef FROM pg_indexes WHERE schemaname = ? AND tablename = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, relName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String def = rs.getString(1);
                    if (def != null && !def.isBlank()) list.add(def.trim());
                }
            }
        } catch (SQLException e) {
            rollbackQuietlyIfNeeded(conn);

            logger.debug("Failed to extract indexes for relation {}.{}: {}", schema, relName, e.getMessage());
        }
        return list;
    }

    /**
     * Only acts when autocommit is off. The rollback clears PostgreSQL's aborted-transaction state
     * so later statements on the connection can run, but it also discards any uncommitted work
     * done earlier on that connection. Errors from the rollback itself are ignored.
     */
    private static void rollbackQuietlyIfNeeded(Connection conn) {
        if (conn == null) return;
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException ignored) {
        }
    }
}
