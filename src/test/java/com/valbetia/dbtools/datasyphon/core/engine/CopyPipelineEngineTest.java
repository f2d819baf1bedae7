/*
 * Runs the copy pipeline for real through CopyPipelineEngine against the test MariaDB and
 * PostgreSQL servers: two tables joined by a foreign key, an index, a view, a sequence
 * (PostgreSQL), a trigger and a routine, copied in the four directions; a second run in each
 * conflict mode; structure-only and data-only runs; a failing statement that reaches the error
 * handler; the engine choice by target type; a kept PostgreSQL table with a mixed-case name,
 * an identity key and a computed column; and PostgreSQL domains pre-applied past a failing one.
 * Tasks are built the way the execution step builds them, from what schema discovery reads on
 * the source.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.TestDatabases;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.database.postgres.dialect.PostgresDialect;
import com.valbetia.dbtools.datasyphon.core.database.postgres.engine.PostgreSqlCopyEngine;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CopyPipelineEngineTest {

    private static ConnectionConfig MY_SRC;
    private static ConnectionConfig PG_SRC;

    private static final List<String> PARENT_ROWS = List.of("1:Alpha:A", "2:Beta:B", "3:Gamma:null");
    /**
     * No amount is NULL: MySQL keeps the target's triggers active while rows load, so on a rerun
     * the copied trigger would turn a NULL into 0.
     */
    private static final List<String> CHILD_ROWS = List.of("10:1:5.50", "11:1:2.00", "12:2:7.25", "13:3:1.00");

    @TempDir
    static Path home;
    private static String savedHome;

    @BeforeAll
    static void createSources() throws SQLException {
        // Failed runs write a rerun profile and a report under the user's home.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());

        MY_SRC = TestDatabases.mysql("copy_my_src");
        PG_SRC = TestDatabases.postgres("copy_pg_src");
        TestDatabases.recreate(MY_SRC);
        exec(MY_SRC,
                "CREATE TABLE parent (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL, code VARCHAR(10))",
                "CREATE INDEX idx_parent_name ON parent (name)",
                "CREATE TABLE child (id INT PRIMARY KEY, parent_id INT NOT NULL, amount DECIMAL(10,2),"
                        + " CONSTRAINT fk_child_parent FOREIGN KEY (parent_id) REFERENCES parent (id))",
                "INSERT INTO parent VALUES (1, 'Alpha', 'A'), (2, 'Beta', 'B'), (3, 'Gamma', NULL)",
                "INSERT INTO child VALUES (10, 1, 5.50), (11, 1, 2.00), (12, 2, 7.25), (13, 3, 1.00)",
                "CREATE VIEW v_child AS SELECT c.id, p.name, c.amount FROM child c JOIN parent p ON p.id = c.parent_id",
                "CREATE TRIGGER trg_child_bi BEFORE INSERT ON child FOR EACH ROW SET NEW.amount = COALESCE(NEW.amount, 0)",
                "CREATE FUNCTION f_double(x INT) RETURNS INT DETERMINISTIC RETURN x * 2");

        TestDatabases.recreate(PG_SRC);
        exec(PG_SRC,
                "CREATE TABLE copy_pg_src.parent (id integer PRIMARY KEY, name varchar(50) NOT NULL, code varchar(10))",
                "CREATE INDEX idx_parent_name ON copy_pg_src.parent (name)",
                "CREATE TABLE copy_pg_src.child (id integer PRIMARY KEY,"
                        + " parent_id integer NOT NULL REFERENCES copy_pg_src.parent (id), amount numeric(10,2))",
                "INSERT INTO copy_pg_src.parent VALUES (1, 'Alpha', 'A'), (2, 'Beta', 'B'), (3, 'Gamma', NULL)",
                "INSERT INTO copy_pg_src.child VALUES (10, 1, 5.50), (11, 1, 2.00), (12, 2, 7.25), (13, 3, 1.00)",
                "CREATE SEQUENCE copy_pg_src.seq_doc START 100",
                "SELECT nextval('copy_pg_src.seq_doc')",
                "CREATE VIEW copy_pg_src.v_child AS SELECT c.id, p.name, c.amount"
                        + " FROM copy_pg_src.child c JOIN copy_pg_src.parent p ON p.id = c.parent_id",
                "CREATE FUNCTION copy_pg_src.f_double(x integer) RETURNS integer LANGUAGE sql AS $$ SELECT x * 2 $$",
                "CREATE FUNCTION copy_pg_src.trg_child_fn() RETURNS trigger LANGUAGE plpgsql AS"
                        + " $$ BEGIN NEW.amount := COALESCE(NEW.amount, 0); RETURN NEW; END $$",
                "CREATE TRIGGER trg_child_bi BEFORE INSERT ON copy_pg_src.child FOR EACH ROW"
                        + " EXECUTE FUNCTION copy_pg_src.trg_child_fn()");
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    @Test
    void mysqlToMysqlCopiesEverythingAndRerunsInEachConflictMode() throws SQLException {
        ConnectionConfig tgt = TestDatabases.mysql("copy_my_tgt");
        copyThenRerunEachMode(MY_SRC, tgt, List.of("fk child->parent", "index child.fk_child_parent",
                "index parent.idx_parent_name", "routine f_double", "table child", "table parent",
                "trigger trg_child_bi", "view v_child"));
    }

    @Test
    void postgresToPostgresCopiesEverythingAndRerunsInEachConflictMode() throws SQLException {
        ConnectionConfig tgt = TestDatabases.postgres("copy_pg_tgt");
        copyThenRerunEachMode(PG_SRC, tgt, List.of("index parent.idx_parent_name", "routine f_double",
                "routine trg_child_fn", "sequence seq_doc", "table child", "table parent",
                "trigger trg_child_bi", "view v_child"));
        // The sequence goes on after the value the source had reached.
        assertEquals(List.of("101"), rows(tgt, "SELECT nextval('copy_pg_tgt.seq_doc')"));
    }

    /**
     * Across the two databases, tables, rows and indexes are copied, and so is SQL both accept
     * (the PostgreSQL view on MySQL). Objects written in the other dialect are not translated:
     * each one fails on its own and ends as a failed-object entry, while the rest of the run goes
     * on.
     */
    @Test
    void crossDatabaseCopiesTablesRowsAndPortableObjects() throws SQLException {
        ConnectionConfig pgTgt = TestDatabases.postgres("copy_pg_cross");
        TestDatabases.recreate(pgTgt);
        Run toPg = run(task(MY_SRC, pgTgt, ConflictMode.DROP_AND_RECREATE, true), null);
        assertEquals("ROUTINE:f_double,TRIGGER:trg_child_bi,VIEW:v_child", toPg.failedNames());
        assertEquals(List.of("index child.fk_child_parent", "index parent.idx_parent_name", "table child", "table parent"),
                objects(pgTgt));
        assertRows(pgTgt, PARENT_ROWS, CHILD_ROWS);

        ConnectionConfig myTgt = TestDatabases.mysql("copy_my_cross");
        TestDatabases.recreate(myTgt);
        Run toMy = run(task(PG_SRC, myTgt, ConflictMode.DROP_AND_RECREATE, true), null);
        assertEquals("ROUTINE:f_double(x integer),ROUTINE:trg_child_fn(),SEQUENCE:seq_doc,TRIGGER:trg_child_bi",
                toMy.failedNames());
        assertEquals(List.of("index parent.idx_parent_name", "table child", "table parent", "view v_child"), objects(myTgt));
        assertRows(myTgt, PARENT_ROWS, CHILD_ROWS);
        assertEquals(List.of("4"), rows(myTgt, "SELECT COUNT(*) FROM copy_my_cross.v_child"));
    }

    /**
     * A table kept under SKIP_EXISTING lacks a column the source has, so its insert fails. The
     * handler is asked once with that entry, IGNORE_ALL lets the rest run, and the run ends FAILED
     * with the entry in the failed objects.
     */
    @Test
    void failingStatementReachesHandlerAndEndsAsFailedEntry() throws SQLException {
        ConnectionConfig tgt = TestDatabases.mysql("copy_my_fail");
        TestDatabases.recreate(tgt);
        exec(tgt, "CREATE TABLE copy_my_fail.parent (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL)");
        List<FailedObjectEntry> asked = new ArrayList<>();

        Run run = run(task(MY_SRC, tgt, ConflictMode.SKIP_EXISTING, false), entry -> {
            asked.add(entry);
            return ErrorResolution.IGNORE_ALL;
        });

        assertEquals(1, asked.size());
        FailedObjectEntry entry = asked.get(0);
        assertEquals("parent", entry.getObjectName());
        assertEquals("TABLE_DATA", entry.getObjectType());
        assertTrue(entry.getFailedSql().startsWith("INSERT INTO `copy_my_fail`.`parent`"), entry.getFailedSql());
        assertEquals(CopyProgressEvent.EventType.FAILED, run.last().getType());
        assertEquals("TABLE_DATA:parent", run.failedNames());
        assertEquals(CHILD_ROWS, rows(tgt, "SELECT id, parent_id, amount FROM copy_my_fail.child ORDER BY id"));
    }

    /**
     * Cancel during the data phase ends the run FAILED without asking the error handler, and
     * records the table that was running and the ones after it for the rerun profile.
     */
    @Test
    void cancelStopsWithoutAskingAndRecordsTheTablesNotCopied() throws SQLException {
        ConnectionConfig tgt = TestDatabases.mysql("copy_my_cancel");
        TestDatabases.recreate(tgt);
        List<FailedObjectEntry> asked = new ArrayList<>();
        List<CopyProgressEvent> events = new ArrayList<>();
        CopyPipelineEngine[] engine = new CopyPipelineEngine[1];
        engine[0] = new CopyPipelineEngine(task(MY_SRC, tgt, ConflictMode.DROP_AND_RECREATE, false), e -> {
            events.add(e);
            if (e.getType() == CopyProgressEvent.EventType.TABLE_STARTED) {
                engine[0].cancel();
            }
        }, entry -> {
            asked.add(entry);
            return ErrorResolution.IGNORE;
        });
        engine[0].run();

        assertTrue(asked.isEmpty());
        assertEquals(CopyProgressEvent.EventType.FAILED, events.get(events.size() - 1).getType());
        Run run = new Run(events, events.get(events.size() - 1), engine[0].getFailedObjects(), engine[0].getAutoSavedRerunProfileFile());
        assertEquals("TABLE_DATA:child,TABLE_DATA:parent", run.failedNames());
        assertNotNull(run.rerunProfile());
    }

    /**
     * The engine follows the target type; SQL Server runs the shared pipeline under its own name
     * and reports an unreachable server through the listener instead of throwing.
     */
    @Test
    void engineIsChosenByTargetTypeAndSqlServerRunsTheSharedPipeline() {
        ConnectionConfig sqlServer = new ConnectionConfig();
        sqlServer.setDatabaseType(DatabaseType.SQL_SERVER);
        sqlServer.setHost("127.0.0.1");
        sqlServer.setPort(1);
        sqlServer.setDatabaseName("copy_none");
        CopyTaskConfig config = new CopyTaskConfig();
        config.setSourceConfig(MY_SRC);
        config.setTargetConfig(sqlServer);
        config.setConflictMode(ConflictMode.DROP_AND_RECREATE);

        Run run = run(config, null);
        assertEquals("Starting SqlServerCopyEngine (MySQL -> SQL Server)", run.events().get(0).getMessage());
        assertEquals(CopyProgressEvent.EventType.FAILED, run.last().getType());

        for (DatabaseType type : DatabaseType.values()) {
            ConnectionConfig target = new ConnectionConfig();
            target.setDatabaseType(type);
            config.setTargetConfig(target);
            String engine = new CopyPipelineEngine(config, null).getDelegate().getClass().getSimpleName();
            assertEquals(switch (type) {
                case ORACLE -> "OracleCopyEngine";
                case MYSQL -> "MySqlCopyEngine";
                case POSTGRESQL -> "PostgreSqlCopyEngine";
                case SQL_SERVER -> "GenericCopyEngine";
            }, engine);
        }
    }

    /**
     * Structure without data builds the tables and their indexes, foreign key index included,
     * and leaves them empty; data without structure creates each missing table before filling it.
     */
    @Test
    void structureOnlyAndDataOnlyScopes() throws SQLException {
        ConnectionConfig myTgt = TestDatabases.mysql("copy_my_scope");
        TestDatabases.recreate(myTgt);
        CopyTaskConfig structureOnly = task(MY_SRC, myTgt, ConflictMode.SKIP_EXISTING, false);
        structureOnly.setCopyData(false);
        Run structure = run(structureOnly, null);
        assertTrue(structure.completed(), structure.failedNames());
        assertEquals(List.of("fk child->parent", "index child.fk_child_parent", "index parent.idx_parent_name",
                "table child", "table parent"), objects(myTgt));
        assertEquals(List.of("0"), rows(myTgt, "SELECT COUNT(*) FROM copy_my_scope.child"));

        ConnectionConfig pgTgt = TestDatabases.postgres("copy_pg_scope");
        TestDatabases.recreate(pgTgt);
        CopyTaskConfig dataOnly = task(PG_SRC, pgTgt, ConflictMode.TRUNCATE_ONLY, false);
        dataOnly.setCopySchemaStructures(false);
        Run data = run(dataOnly, null);
        assertTrue(data.completed(), data.failedNames());
        assertEquals(List.of("index parent.idx_parent_name", "table child", "table parent"), objects(pgTgt));
        assertRows(pgTgt, PARENT_ROWS, CHILD_ROWS);
    }

    /**
     * A target table kept under SKIP_EXISTING, with a mixed-case name, an identity key and a
     * computed column the source has as a plain column: the rows go in without the computed
     * column, and the identity goes on after the copied keys.
     */
    @Test
    void mixedCaseTargetTableKeepsItsComputedColumnAndIdentity() throws SQLException {
        ConnectionConfig src = TestDatabases.mysql("copy_my_case");
        TestDatabases.recreate(src);
        exec(src, "CREATE TABLE Orders (Id INT PRIMARY KEY, Qty INT NOT NULL, Total INT)",
                "INSERT INTO Orders VALUES (1, 2, NULL), (2, 3, NULL)");
        ConnectionConfig tgt = TestDatabases.postgres("copy_pg_case");
        TestDatabases.recreate(tgt);
        exec(tgt, "CREATE TABLE copy_pg_case.\"Orders\" (\"Id\" integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + " \"Qty\" integer NOT NULL, \"Total\" integer GENERATED ALWAYS AS (\"Qty\" * 2) STORED)");

        Run run = run(task(src, tgt, ConflictMode.SKIP_EXISTING, false), null);
        assertTrue(run.completed(), run.failedNames());
        assertEquals(List.of("1:2:4", "2:3:6"), rows(tgt, "SELECT \"Id\", \"Qty\", \"Total\" FROM copy_pg_case.\"Orders\" ORDER BY 1"));
        assertEquals(List.of("3"), rows(tgt, "INSERT INTO copy_pg_case.\"Orders\" (\"Qty\") VALUES (4) RETURNING \"Id\""));
    }

    /**
     * With the target in manual-commit mode, a domain that cannot be created (its base type is
     * missing on the target database) leaves the other domains in place, in the target schema.
     */
    @Test
    void domainsArePreAppliedPastOneThatFails() throws SQLException {
        ConnectionConfig src = TestDatabases.postgres("copy_pg_dom");
        TestDatabases.recreate(src);
        exec(src, "CREATE TYPE copy_pg_dom.mood AS ENUM ('ok')", "CREATE DOMAIN copy_pg_dom.d_mood AS copy_pg_dom.mood",
                "CREATE DOMAIN copy_pg_dom.d_code AS varchar(5)");
        exec(src, "DROP DATABASE IF EXISTS syphon_dom", "CREATE DATABASE syphon_dom");
        ConnectionConfig tgt = TestDatabases.postgres("copy_pg_dom_t");
        tgt.setDatabaseName("syphon_dom");
        exec(tgt, "CREATE SCHEMA copy_pg_dom_t");

        CopyTaskConfig config = new CopyTaskConfig();
        config.setSourceConfig(src);
        config.setTargetConfig(tgt);
        var engine = new PostgreSqlCopyEngine(config, e -> { }, null) {
            void preApply(Connection s, Connection t) throws SQLException {
                preExecutePipeline(s, t, new PostgresDialect(), new PostgresDialect());
            }
        };
        try (Connection s = TestDatabases.connect(src); Connection t = TestDatabases.connect(tgt)) {
            t.setAutoCommit(false);
            engine.preApply(s, t);
        }
        assertEquals(List.of("d_code"), rows(tgt, "SELECT typname FROM pg_type WHERE typtype = 'd'"
                + " AND typnamespace = 'copy_pg_dom_t'::regnamespace"));
    }

    /**
     * A first copy with every object kind into an empty target, then a run in each conflict mode
     * after changing the target so that each mode's promise shows: TRUNCATE_ONLY keeps the
     * structure and replaces the rows, UPDATE_EXISTING adds missing columns and upserts by key,
     * SKIP_EXISTING leaves the structure and appends, DROP_AND_RECREATE rebuilds everything.
     */
    private static void copyThenRerunEachMode(ConnectionConfig src, ConnectionConfig tgt, List<String> expectedObjects) throws SQLException {
        String t = tgt.getSchemaName() + ".";
        TestDatabases.recreate(tgt);
        Run first = run(task(src, tgt, ConflictMode.DROP_AND_RECREATE, true), null);
        assertTrue(first.completed(), first.failedNames());
        assertEquals(expectedObjects, objects(tgt));
        assertRows(tgt, PARENT_ROWS, CHILD_ROWS);
        assertEquals(List.of("4"), rows(tgt, "SELECT COUNT(*) FROM " + t + "v_child"));
        assertEquals(List.of("42"), rows(tgt, "SELECT " + t + "f_double(21)"));
        exec(tgt, "INSERT INTO " + t + "child (id, parent_id) VALUES (14, 3)");
        assertEquals(List.of("0.00"), rows(tgt, "SELECT amount FROM " + t + "child WHERE id = 14"));

        exec(tgt, "ALTER TABLE " + t + "parent ADD note VARCHAR(20)",
                "INSERT INTO " + t + "parent (id, name) VALUES (99, 'Extra')");
        assertTrue(run(task(src, tgt, ConflictMode.TRUNCATE_ONLY, false), null).completed());
        assertEquals(List.of("id", "name", "code", "note"), columns(tgt, "parent"));
        assertRows(tgt, PARENT_ROWS, CHILD_ROWS);

        exec(tgt, "ALTER TABLE " + t + "parent DROP COLUMN code",
                "UPDATE " + t + "parent SET name = 'Changed' WHERE id = 2",
                "INSERT INTO " + t + "parent (id, name) VALUES (99, 'Extra')");
        assertTrue(run(task(src, tgt, ConflictMode.UPDATE_EXISTING, false), null).completed());
        assertEquals(List.of("id", "name", "note", "code"), columns(tgt, "parent"));
        assertRows(tgt, List.of("1:Alpha:A", "2:Beta:B", "3:Gamma:null", "99:Extra:null"), CHILD_ROWS);

        exec(tgt, "DELETE FROM " + t + "child", "DELETE FROM " + t + "parent WHERE id < 99");
        assertTrue(run(task(src, tgt, ConflictMode.SKIP_EXISTING, false), null).completed());
        assertEquals(List.of("id", "name", "note", "code"), columns(tgt, "parent"));
        assertRows(tgt, List.of("1:Alpha:A", "2:Beta:B", "3:Gamma:null", "99:Extra:null"), CHILD_ROWS);

        Run drop = run(task(src, tgt, ConflictMode.DROP_AND_RECREATE, true), null);
        assertTrue(drop.completed(), drop.failedNames());
        assertEquals(List.of("id", "name", "code"), columns(tgt, "parent"));
        assertEquals(expectedObjects, objects(tgt));
        assertRows(tgt, PARENT_ROWS, CHILD_ROWS);
    }

    /** A cancel while a table's rows are counted still switches the target's constraints back on. */
    @Test
    void cancelOutsideATableStepStillReEnablesConstraints() throws SQLException {
        ConnectionConfig tgt = TestDatabases.mysql("copy_my_cancel_fk");
        TestDatabases.recreate(tgt);
        List<String> logs = new ArrayList<>();
        CopyPipelineEngine[] engine = new CopyPipelineEngine[1];
        engine[0] = new CopyPipelineEngine(task(MY_SRC, tgt, ConflictMode.DROP_AND_RECREATE, false), e -> {
            logs.add(e.getMessage());
            if (e.getType() == CopyProgressEvent.EventType.TABLE_COUNTING) {
                engine[0].cancel();
            }
        }, null);
        engine[0].run();

        assertEquals("Process cancelled by user.", logs.get(logs.size() - 1));
        assertTrue(logs.contains("Re-enabling FOREIGN_KEY_CHECKS and UNIQUE_CHECKS on Target MySQL..."));
    }

    /**
     * A PostgreSQL table that refuses TRUNCATE is emptied by the DELETE fallback, so a
     * TRUNCATE_ONLY run still replaces its rows.
     */
    @Test
    void refusedTruncateFallsBackToDelete() throws SQLException {
        ConnectionConfig tgt = TestDatabases.postgres("copy_pg_notrunc");
        TestDatabases.recreate(tgt);
        assertTrue(run(task(PG_SRC, tgt, ConflictMode.DROP_AND_RECREATE, false), null).completed());
        exec(tgt, "INSERT INTO copy_pg_notrunc.parent (id, name) VALUES (99, 'Extra')",
                "CREATE FUNCTION copy_pg_notrunc.no_truncate() RETURNS trigger LANGUAGE plpgsql AS"
                        + " $$ BEGIN RAISE EXCEPTION 'rows are removed with DELETE here'; END $$",
                "CREATE TRIGGER trg_no_truncate BEFORE TRUNCATE ON copy_pg_notrunc.parent"
                        + " FOR EACH STATEMENT EXECUTE FUNCTION copy_pg_notrunc.no_truncate()",
                "ALTER TABLE copy_pg_notrunc.parent ENABLE ALWAYS TRIGGER trg_no_truncate");

        run(task(PG_SRC, tgt, ConflictMode.TRUNCATE_ONLY, false), null);
        assertRows(tgt, PARENT_ROWS, CHILD_ROWS);
    }

    /** Without a configured schema, a table's columns and keys come from its own schema only. */
    @Test
    void discoveryWithoutSchemaKeepsSameNamedTablesApart() throws SQLException {
        ConnectionConfig one = TestDatabases.postgres("meta_one");
        ConnectionConfig two = TestDatabases.postgres("meta_two");
        TestDatabases.recreate(one);
        TestDatabases.recreate(two);
        exec(one, "CREATE TABLE meta_one.same_name (id integer PRIMARY KEY, one_only integer)",
                "CREATE TABLE meta_two.same_name (id integer PRIMARY KEY, two_only varchar(5))");
        one.setSchemaName(null);

        TableMetadata table;
        try (Connection conn = TestDatabases.connect(one)) {
            table = SchemaExtractor.extractTables(conn, one, "").stream()
                    .filter(t -> t.getTableName().equals("same_name")).findFirst().orElseThrow();
        }
        List<String> expected = table.getSchema().equals("meta_one") ? List.of("id", "one_only") : List.of("id", "two_only");
        assertEquals(expected, table.getColumns().stream().map(c -> c.getName()).toList());
        assertEquals(List.of("id"), table.getPrimaryKeys());
    }

    // --- helpers ---------------------------------------------------------------------------

    /** Result of one run: every event, the final one, the failed objects and the rerun profile. */
    record Run(List<CopyProgressEvent> events, CopyProgressEvent last, List<FailedObjectEntry> failed, File rerunProfile) {
        boolean completed() {
            return last.getType() == CopyProgressEvent.EventType.COMPLETED;
        }

        String failedNames() {
            return failed.stream().map(f -> f.getObjectType() + ":" + f.getObjectName()).sorted().collect(Collectors.joining(","));
        }
    }

    private static Run run(CopyTaskConfig config, ErrorResolutionHandler handler) {
        List<CopyProgressEvent> events = new ArrayList<>();
        CopyPipelineEngine engine = new CopyPipelineEngine(config, events::add, handler);
        engine.run();
        return new Run(events, events.get(events.size() - 1), engine.getFailedObjects(), engine.getAutoSavedRerunProfileFile());
    }

    /**
     * Builds the task as ExecutionDashboardView.startCopyProcess does, with the tables and the
     * object names that discovery (SchemaDiscoveryService.fetchAllAsync) reads from the source.
     */
    private static CopyTaskConfig task(ConnectionConfig src, ConnectionConfig tgt, ConflictMode mode, boolean objects) throws SQLException {
        List<TableMetadata> tables;
        List<String> views, sequences, triggers, routines;
        try (Connection conn = TestDatabases.connect(src)) {
            DatabaseDialect dialect = DatabaseDialectFactory.getDialect(src.getDatabaseType());
            String schema = src.getSchemaName();
            tables = SchemaExtractor.extractTables(conn, src, "");
            views = names(dialect.listDetailedViews(conn, schema));
            sequences = names(dialect.listDetailedSequences(conn, schema));
            triggers = names(dialect.listDetailedTriggers(conn, schema));
            routines = names(dialect.listDetailedRoutines(conn, schema));
        }
        FilterRuleProfile rules = new FilterRuleProfile();
        rules.setProfileName("User Defined Profile");
        rules.setCombineOperator(FilterRuleProfile.LogicalOperator.AND);
        rules.setFallbackCopyAll(true);

        CopyTaskConfig c = new CopyTaskConfig();
        c.setSourceConfig(src);
        c.setTargetConfig(tgt);
        c.setConflictMode(mode);
        c.setVarcharSemantics(VarcharSemantics.CHAR);
        c.setSelectedTables(tables);
        c.setRuleProfile(rules);
        c.setCopySchemaStructures(true);
        c.setCopyData(true);
        c.setCopyViews(objects);
        c.setCopySequences(objects);
        c.setCopyTriggers(objects);
        c.setCopyProcedures(objects);
        c.setSelectedViews(views);
        c.setSelectedSequences(sequences);
        c.setSelectedTriggers(triggers);
        c.setSelectedRoutines(routines);
        return c;
    }

    /**
     * The target's objects as sorted "KIND name" strings: tables, views, indexes (table.index),
     * foreign keys (child->parent), triggers, routines and sequences.
     */
    private static List<String> objects(ConnectionConfig cfg) throws SQLException {
        String s = cfg.getSchemaName();
        List<String> sql = cfg.getDatabaseType() == DatabaseType.MYSQL ? List.of(
                "SELECT CONCAT(IF(table_type = 'VIEW', 'VIEW ', 'TABLE '), table_name) FROM information_schema.tables WHERE table_schema = '" + s + "'",
                "SELECT DISTINCT CONCAT('INDEX ', table_name, '.', index_name) FROM information_schema.statistics WHERE table_schema = '" + s + "' AND index_name <> 'PRIMARY'",
                "SELECT CONCAT('FK ', table_name, '->', referenced_table_name) FROM information_schema.referential_constraints WHERE constraint_schema = '" + s + "'",
                "SELECT CONCAT('TRIGGER ', trigger_name) FROM information_schema.triggers WHERE trigger_schema = '" + s + "'",
                "SELECT CONCAT('ROUTINE ', routine_name) FROM information_schema.routines WHERE routine_schema = '" + s + "'")
                : List.of(
                "SELECT 'TABLE ' || table_name FROM information_schema.tables WHERE table_schema = '" + s + "' AND table_type = 'BASE TABLE'",
                "SELECT 'VIEW ' || table_name FROM information_schema.views WHERE table_schema = '" + s + "'",
                "SELECT 'INDEX ' || tablename || '.' || indexname FROM pg_indexes WHERE schemaname = '" + s + "' AND indexname NOT LIKE '%_pkey' AND indexname NOT ILIKE 'pk_%'",
                "SELECT 'FK ' || cl.relname || '->' || rf.relname FROM pg_constraint c JOIN pg_class cl ON cl.oid = c.conrelid"
                        + " JOIN pg_class rf ON rf.oid = c.confrelid JOIN pg_namespace n ON n.oid = c.connamespace WHERE c.contype = 'f' AND n.nspname = '" + s + "'",
                "SELECT DISTINCT 'TRIGGER ' || trigger_name FROM information_schema.triggers WHERE trigger_schema = '" + s + "'",
                "SELECT 'ROUTINE ' || p.proname FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = '" + s + "'",
                "SELECT 'SEQUENCE ' || sequence_name FROM information_schema.sequences WHERE sequence_schema = '" + s + "'");
        List<String> out = new ArrayList<>();
        for (String q : sql) {
            for (String r : rows(cfg, q)) out.add(r.toLowerCase(Locale.ROOT));
        }
        out.sort(null);
        return out;
    }

    private static void assertRows(ConnectionConfig cfg, List<String> parent, List<String> child) throws SQLException {
        String s = cfg.getSchemaName();
        assertEquals(parent, rows(cfg, "SELECT id, name, code FROM " + s + ".parent ORDER BY id"));
        assertEquals(child, rows(cfg, "SELECT id, parent_id, amount FROM " + s + ".child ORDER BY id"));
    }

    private static List<String> columns(ConnectionConfig cfg, String table) throws SQLException {
        return rows(cfg, "SELECT column_name FROM information_schema.columns WHERE table_schema = '"
                + cfg.getSchemaName() + "' AND table_name = '" + table + "' ORDER BY ordinal_position");
    }

    private static List<String> names(List<DatabaseDialect.SchemaObject> objects) {
        return objects.stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    private static void exec(ConnectionConfig cfg, String... sql) throws SQLException {
        try (Connection conn = TestDatabases.connect(cfg); Statement st = conn.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    private static List<String> rows(ConnectionConfig cfg, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection conn = TestDatabases.connect(cfg); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    if (i > 1) sb.append(':');
                    sb.append(rs.getString(i));
                }
                out.add(sb.toString());
            }
        }
        return out;
    }
}
