/*
 * Copies a small MySQL table to another MySQL database through CopyPipelineEngine with a filter
 * rule, and checks that only the rows the rule keeps arrive, that a table the rule excludes is
 * created without rows, and that a table without the rule's column falls back to a full copy.
 * Also reads rows of a MariaDB table through rules whose values hold backslashes.
 */
package com.valbetia.dbtools.datasyphon.core.rule;

import com.valbetia.dbtools.datasyphon.TestDatabases;
import com.valbetia.dbtools.datasyphon.core.engine.CopyPipelineEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.database.mysql.dialect.MySqlDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test recreates its own databases through TestDatabases, so no tables are left from earlier
 * runs. The copy test fills the source with plain SQL and takes the table list from
 * SchemaExtractor. It then runs the engine with the rule profile and reads the target back with
 * plain SQL. The backslash test skips the engine and runs the SELECT that RuleEngine builds
 * straight against the source. The last test needs no database.
 */
class FilteredCopyTest {

    @Test
    void copiesOnlyTheRowsTheRuleKeeps() throws Exception {
        ConnectionConfig source = TestDatabases.mysql("rules_filter_src");
        ConnectionConfig target = TestDatabases.mysql("rules_filter_dst");
        TestDatabases.recreate(source);
        TestDatabases.recreate(target);
        try (Connection c = TestDatabases.connect(source); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE cases (id INT PRIMARY KEY, recv_no VARCHAR(30), note VARCHAR(30))");
            // Row 1 is the only row that passes both conditions. Row 2 fails the LIKE on its year,
            // and row 3 fails NOT_EQUALS on the doubled-quote value O'Brien. Row 4's NULL makes
            // the LIKE unknown, so it is dropped too.
            st.execute("INSERT INTO cases VALUES (1, 'A/2026/1', 'x'), (2, 'A/2025/2', 'y'),"
                    + " (3, 'B/2026/3', 'O''Brien'), (4, NULL, 'z')");
            st.execute("CREATE TABLE audit_log (id INT PRIMARY KEY)");
            st.execute("INSERT INTO audit_log VALUES (1), (2)");
            st.execute("CREATE TABLE users (id INT PRIMARY KEY, name VARCHAR(30))");
            st.execute("INSERT INTO users VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        }

        FilterRuleProfile rules = FilterRuleProfile.createDefaultTemplate();
        rules.addCondition(new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026/%", 1));
        rules.addCondition(new RuleCondition("NOTE", RuleCondition.Operator.NOT_EQUALS, "O'Brien", 2));
        // This is upper case while the source table is lower case; the empty audit_log below shows
        // that the exclusion matches regardless of case.
        rules.getExcludedTables().add("AUDIT_LOG");

        CopyTaskConfig config = new CopyTaskConfig();
        config.setSourceConfig(source);
        config.setTargetConfig(target);
        config.setCopySchemaStructures(true);
        config.setCopyData(true);
        config.setConflictMode(ConflictMode.DROP_AND_RECREATE);
        try (Connection c = TestDatabases.connect(source)) {
            config.setSelectedTables(SchemaExtractor.extractTables(c, source));
        }
        config.setRuleProfile(rules);
        List<String> log = new ArrayList<>();
        CopyPipelineEngine engine = new CopyPipelineEngine(config, e -> log.add(String.valueOf(e.getMessage())));
        engine.run();
        // The message lists the failed objects and every engine event, so a failure shows its
        // cause.
        assertTrue(engine.getFailedObjects().isEmpty(), () -> engine.getFailedObjects() + "\n" + log);

        try (Connection c = TestDatabases.connect(target); Statement st = c.createStatement()) {
            assertEquals(List.of("1"), column(st, "SELECT id FROM cases ORDER BY id"));
            assertEquals(List.of(), column(st, "SELECT id FROM audit_log"));
            // users has neither RECV_NO nor NOTE, so no condition applies and the profile's
            // fallback copies all three rows.
            assertEquals(List.of("1", "2", "3"), column(st, "SELECT id FROM users ORDER BY id"));
        }
    }

    @Test
    void backslashesInValuesReachMariaDbAsTyped() throws Exception {
        ConnectionConfig source = TestDatabases.mysql("rules_backslash");
        TestDatabases.recreate(source);
        TableMetadata paths;
        try (Connection c = TestDatabases.connect(source); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE paths (id INT PRIMARY KEY, p VARCHAR(30))");
            // The Java literal doubles each backslash and MySQL's default string escaping halves
            // it again, so the stored paths hold single backslashes.
            st.execute("INSERT INTO paths VALUES (1, 'C:\\\\tmp\\\\a.txt'), (2, 'C:\\\\tmp\\\\b.txt'), (3, 'C:\\\\home\\\\c.txt')");
            paths = SchemaExtractor.extractTables(c, source).get(0);
        }
        // EQUALS takes the single-backslash path as typed, so only row 1 matches.
        assertEquals(List.of("1"), select(source, paths, RuleCondition.Operator.EQUALS, "C:\\tmp\\a.txt"));
        // In a LIKE pattern a backslash escapes, so each doubled backslash typed here matches one
        // literal backslash. Rows 1 and 2 match; the C:\home row does not.
        assertEquals(List.of("1", "2"), select(source, paths, RuleCondition.Operator.LIKE, "C:\\\\tmp\\\\%"));
        // The value ends in a backslash, so the query only parses if that backslash does not
        // escape the closing quote. No row equals C:\, so all three are kept.
        assertEquals(List.of("1", "2", "3"), select(source, paths, RuleCondition.Operator.NOT_EQUALS, "C:\\"));
    }

    private static List<String> select(ConnectionConfig source, TableMetadata table, RuleCondition.Operator op,
                                       String value) throws Exception {
        FilterRuleProfile rules = FilterRuleProfile.createDefaultTemplate();
        rules.addCondition(new RuleCondition("P", op, value, 1));
        MySqlDialect dialect = new MySqlDialect();
        String sql = new RuleEngine(rules, dialect).evaluateTable(table)
                .getSelectQuery(dialect, source.getSchemaName(), table.getTableName());
        try (Connection c = TestDatabases.connect(source); Statement st = c.createStatement()) {
            return column(st, sql + " ORDER BY id");
        }
    }

    private static List<String> column(Statement st, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    @Test
    void excludePatternsMatchDollarsBracketsParenthesesAndPlusLiterally() {
        // The patterns are a comma list. * and ? act as wildcards, while $, [], + and () match
        // themselves, and case is ignored, as tmp$log matching TMP$* shows.
        List<String> patterns = SchemaExtractor.parsePatterns("TMP$*, LOG[1], A+B?, OLD(2)");
        for (String excluded : new String[]{"tmp$log", "LOG[1]", "a+b1", "old(2)"}) {
            assertTrue(SchemaExtractor.isExcluded(excluded, patterns), excluded);
        }
        // Each kept name differs from a pattern only where a special character would otherwise
        // have a regex meaning: _ for $, no brackets, a for +, and no parentheses.
        for (String kept : new String[]{"tmp_log", "LOG1", "aab1", "old2"}) {
            assertFalse(SchemaExtractor.isExcluded(kept, patterns), kept);
        }
    }
}
