/*
 * Checks the WHERE text and SELECT that RuleEngine builds for a table: conditions joined by AND
 * and by OR in priority order, custom WHERE text, excluded tables, the fallback flag both ways,
 * conditions on columns the table lacks, literal quoting against expressions, and the single
 * " WHERE " that the rule preview's dry run cuts at.
 */
package com.valbetia.dbtools.datasyphon.core.rule;

import com.valbetia.dbtools.datasyphon.core.database.mysql.dialect.MySqlDialect;
import com.valbetia.dbtools.datasyphon.core.database.postgres.dialect.PostgresDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import org.junit.jupiter.api.Test;

import java.sql.Types;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every test builds metadata with the table helper and a profile from the default template. It
 * then calls evaluateTable and reads the where clause, skip flag or reason from the result. Only
 * conditions whose column exists on the table take part, and columns are matched without regard to
 * case. MySqlDialect backtick-quotes the columns in these tests, while PostgresDialect leaves
 * plain lower-case names bare.
 */
class RuleEngineTest {

    private static TableMetadata table(String name, String... columns) {
        TableMetadata t = new TableMetadata("src", name);
        for (String c : columns) {
            t.getColumns().add(new ColumnMetadata(c, "VARCHAR", Types.VARCHAR, 50, 0, true, null, null));
        }
        return t;
    }

    /**
     * Only the combine operator and the conditions change; the template's other settings, such as
     * the fallback flag, stay as created.
     */
    private static FilterRuleProfile profile(FilterRuleProfile.LogicalOperator op, RuleCondition... conditions) {
        FilterRuleProfile p = FilterRuleProfile.createDefaultTemplate();
        p.setCombineOperator(op);
        p.setConditions(new java.util.ArrayList<>(List.of(conditions)));
        return p;
    }

    @Test
    void joinsApplicableConditionsByPriorityWithAndOrOr() {
        // With priority 0 this condition would sort first if it were enabled; its absence from
        // both clauses shows that disabled conditions are dropped.
        RuleCondition disabled = new RuleCondition("CASE_NO", RuleCondition.Operator.EQUALS, "x", 0);
        disabled.setEnabled(false);
        // The array lists case_no before RECV_NO, yet the clauses put RECV_NO (priority 1) first,
        // so conditions sort by ascending priority. MISSING names no column of CASES and is
        // dropped.
        RuleCondition[] conds = {
                new RuleCondition("case_no", RuleCondition.Operator.LIKE, "%/2026%", 2),
                new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 1),
                new RuleCondition("MISSING", RuleCondition.Operator.EQUALS, "1", 1),
                disabled};
        TableMetadata cases = table("CASES", "RECV_NO", "CASE_NO");
        MySqlDialect my = new MySqlDialect();

        var and = new RuleEngine(profile(FilterRuleProfile.LogicalOperator.AND, conds), my).evaluateTable(cases);
        assertFalse(and.isSkipData());
        // Columns are written as the metadata names them, not as typed in the rule.
        assertEquals("(`RECV_NO` LIKE '%/2026%' AND `CASE_NO` LIKE '%/2026%')", and.getWhereClause());
        // The matched reason carries the quoted column text, not just the name typed in the rule.
        assertTrue(and.getMatchedReason().contains("`RECV_NO`"));

        var or = new RuleEngine(profile(FilterRuleProfile.LogicalOperator.OR, conds), my).evaluateTable(cases);
        assertEquals("(`RECV_NO` LIKE '%/2026%' OR `CASE_NO` LIKE '%/2026%')", or.getWhereClause());

        // One applicable condition needs no parentheses, and the SELECT holds " WHERE " once,
        // right before the clause, as the dry run's substring expects.
        var one = new RuleEngine(profile(FilterRuleProfile.LogicalOperator.AND, conds), my)
                .evaluateTable(table("RECEIPTS", "recv_no"));
        // RECEIPTS has only recv_no, so the MISSING and CASE_NO conditions drop out and just the
        // LIKE applies.
        assertEquals("`recv_no` LIKE '%/2026%'", one.getWhereClause());
        String q = one.getSelectQuery(my, "src", "RECEIPTS");
        assertEquals("SELECT * FROM `src`.`RECEIPTS` WHERE `recv_no` LIKE '%/2026%'", q);
        assertEquals(q.indexOf(" WHERE "), q.lastIndexOf(" WHERE "));
        assertEquals(" WHERE " + one.getWhereClause(), q.substring(q.indexOf(" WHERE ")));
    }

    @Test
    void excludedTableAndCustomWhereComeBeforeConditions() {
        FilterRuleProfile p = profile(FilterRuleProfile.LogicalOperator.AND,
                new RuleCondition("ID", RuleCondition.Operator.GREATER_THAN, "5", 1));
        // The key is lower case yet is used for ORDERS, and the custom text replaces the ID > 5
        // condition outright.
        p.getTableCustomWhere().put("orders", "status = 'OPEN' AND id IN (SELECT id FROM x WHERE y = 1)");
        p.getTableCustomWhere().put("LOGS", "id > 1");
        // LOGS has custom text as well, but the exclusion wins and the result skips data.
        p.getExcludedTables().add("logs");
        RuleEngine engine = new RuleEngine(p, new MySqlDialect());

        var custom = engine.evaluateTable(table("ORDERS", "ID"));
        assertEquals("status = 'OPEN' AND id IN (SELECT id FROM x WHERE y = 1)", custom.getWhereClause());
        String q = custom.getSelectQuery(new MySqlDialect(), "src", "ORDERS");
        // The subquery also contains " WHERE ", so this holds only because indexOf finds the outer
        // one, which comes first.
        assertEquals(" WHERE " + custom.getWhereClause(), q.substring(q.indexOf(" WHERE ")));

        var excluded = engine.evaluateTable(table("Logs", "ID"));
        assertTrue(excluded.isSkipData());
        assertNotNull(excluded.getMatchedReason());

        var noProfile = new RuleEngine(null, new MySqlDialect()).evaluateTable(table("ORDERS", "ID"));
        assertFalse(noProfile.isSkipData());
        assertNull(noProfile.getWhereClause());
        assertEquals("SELECT * FROM `src`.`ORDERS`", noProfile.getSelectQuery(new MySqlDialect(), "src", "ORDERS"));
    }

    @Test
    void fallbackDecidesWhenNoConditionApplies() {
        FilterRuleProfile p = profile(FilterRuleProfile.LogicalOperator.AND,
                new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 1));
        TableMetadata other = table("USERS", "ID", "NAME");

        var copyAll = new RuleEngine(p, new MySqlDialect()).evaluateTable(other);
        assertFalse(copyAll.isSkipData());
        // Either null or blank counts as no filter here.
        assertTrue(copyAll.getWhereClause() == null || copyAll.getWhereClause().isBlank());

        // With the fallback off, a table where no condition applies is skipped instead of copied,
        // and the reason is not blank.
        p.setFallbackCopyAll(false);
        var skip = new RuleEngine(p, new MySqlDialect()).evaluateTable(other);
        assertTrue(skip.isSkipData());
        assertFalse(skip.getMatchedReason().isBlank());
    }

    @Test
    void quotesLiteralsAndLeavesExpressionsAsTyped() {
        // The true argument marks the created value as an expression, so it is written unquoted.
        FilterRuleProfile p = profile(FilterRuleProfile.LogicalOperator.AND,
                new RuleCondition("name", RuleCondition.Operator.EQUALS, "O'Brien", 1),
                new RuleCondition("created", RuleCondition.Operator.GREATER_OR_EQUAL, "CURRENT_DATE - 30", 2, true),
                new RuleCondition("kind", RuleCondition.Operator.NOT_IN, "a, b'c", 3),
                new RuleCondition("Order Note", RuleCondition.Operator.IS_NULL, "ignored", 4));
        var r = new RuleEngine(p, new PostgresDialect())
                .evaluateTable(table("t", "name", "created", "kind", "Order Note"));
        // Postgres leaves the lower-case names bare and double-quotes Order Note, which holds a
        // space. NOT_IN splits on commas, trims each item and quotes it, doubling the inner quote.
        // IS_NULL drops its value.
        assertEquals("(name = 'O''Brien' AND created >= CURRENT_DATE - 30 AND kind NOT IN ('a', 'b''c')"
                + " AND \"Order Note\" IS NULL)", r.getWhereClause());
    }
}
