/*
 * Decides, for one table, which rows of a FilterRuleProfile the data copy reads. In order: no
 * profile copies every row; an excluded table (name matched ignoring case) copies none; a custom
 * WHERE text for the table is used as typed; otherwise the enabled conditions whose column the
 * table has are joined by the profile's AND/OR in priority order; when none applies, the fallback
 * flag chooses between every row and none. Columns are quoted by the dialect given here, literal
 * values are quoted with embedded quotes doubled (and backslashes too for MySQL, which reads them
 * as escapes), and expressions go into the SQL as typed. The result carries the WHERE text
 * (without the keyword), the full SELECT, and a short reason.
 */
package com.valbetia.dbtools.datasyphon.core.rule;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RuleEngine {

    private final FilterRuleProfile profile;
    private final DatabaseDialect dialect;

    /**
     * @param profile the rules; null means every table is copied whole
     * @param dialect the dialect of the database the rows are read from, used to quote columns
     */
    public RuleEngine(FilterRuleProfile profile, DatabaseDialect dialect) {
        this.profile = profile;
        this.dialect = dialect;
    }

    /** Evaluates the rules for one table. Never returns null. */
    public EvaluationResult evaluateTable(TableMetadata table) {
        if (profile == null) {
            return EvaluationResult.copyAll("No filter rules – copy all");
        }
        String tableName = table.getTableName();

        if (profile.getExcludedTables() != null) {
            for (String excluded : profile.getExcludedTables()) {
                if (excluded != null && excluded.trim().equalsIgnoreCase(tableName)) {
                    return EvaluationResult.skip("Excluded table");
                }
            }
        }

        if (profile.getTableCustomWhere() != null) {
            for (Map.Entry<String, String> e : profile.getTableCustomWhere().entrySet()) {
                if (e.getKey() != null && e.getKey().trim().equalsIgnoreCase(tableName)
                        && e.getValue() != null && !e.getValue().isBlank()) {
                    String where = e.getValue().trim();
                    return EvaluationResult.filtered(where, "Custom WHERE: " + where);
                }
            }
        }

        List<RuleCondition> applicable = new ArrayList<>();
        if (profile.getConditions() != null) {
            for (RuleCondition c : profile.getConditions()) {
                if (c != null && c.isEnabled() && c.getOperator() != null
                        && c.getColumnName() != null && !c.getColumnName().isBlank()
                        && table.findColumn(c.getColumnName().trim()) != null) {
                    applicable.add(c);
                }
            }
        }
        // List.sort is stable, so conditions of equal priority keep their list order.
        applicable.sort(Comparator.comparingInt(RuleCondition::getPriority));

        if (applicable.isEmpty()) {
            return profile.isFallbackCopyAll()
                    ? EvaluationResult.copyAll("No rule matched – copy all (fallback)")
                    : EvaluationResult.skip("No rule matched – skip (fallback off)");
        }

        String joiner = profile.getCombineOperator() == FilterRuleProfile.LogicalOperator.OR ? " OR " : " AND ";
        List<String> predicates = new ArrayList<>();
        for (RuleCondition c : applicable) {
            predicates.add(buildPredicate(table.findColumn(c.getColumnName().trim()), c));
        }
        String where = String.join(joiner, predicates);
        if (predicates.size() > 1) {
            where = "(" + where + ")";
        }
        return EvaluationResult.filtered(where, "Matched: " + where);
    }

    /**
     * One condition as SQL, e.g. `RECV_NO` LIKE '%/2026%'. The column is written with the name
     * the metadata holds, so the case typed in the rule does not matter.
     */
    private String buildPredicate(ColumnMetadata column, RuleCondition c) {
        RuleCondition.Operator op = c.getOperator();
        String left = dialect.quoteIdentifier(column.getName()) + " " + op.getSql();
        if (op.takesNoValue()) {
            return left;
        }
        String value = c.getValue() != null ? c.getValue() : "";
        if (op.takesList()) {
            if (c.isExpression()) {
                String v = value.trim();
                return left + " " + (v.startsWith("(") ? v : "(" + v + ")");
            }
            List<String> items = new ArrayList<>();
            for (String item : value.split(",")) {
                if (!item.isBlank()) {
                    items.add(literal(item.trim()));
                }
            }
            return left + " (" + String.join(", ", items) + ")";
        }
        return left + " " + (c.isExpression() ? value : literal(value));
    }

    private String literal(String value) {
        if (dialect.getDatabaseType() == DatabaseType.MYSQL) {
            value = value.replace("\\", "\\\\");
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * What to do with one table's rows: skip them all, or read the rows the WHERE text picks
     * (null means every row).
     */
    public static class EvaluationResult {
        private final boolean skipData;
        private final String whereClause;
        private final String matchedReason;

        private EvaluationResult(boolean skipData, String whereClause, String matchedReason) {
            this.skipData = skipData;
            this.whereClause = whereClause;
            this.matchedReason = matchedReason;
        }

        static EvaluationResult skip(String reason) {
            return new EvaluationResult(true, null, reason);
        }

        static EvaluationResult copyAll(String reason) {
            return new EvaluationResult(false, null, reason);
        }

        static EvaluationResult filtered(String where, String reason) {
            return new EvaluationResult(false, where, reason);
        }

        public boolean isSkipData() {
            return skipData;
        }

        /** Short text for the preview and progress lines, e.g. "Excluded table". Never null. */
        public String getMatchedReason() {
            return matchedReason;
        }

        /** The predicate without the WHERE keyword; null when every row is read. */
        public String getWhereClause() {
            return whereClause;
        }

        /**
         * The SELECT that reads the rows: SELECT * FROM the qualified table, then " WHERE " and
         * the clause when there is one. " WHERE " stands once, right before the clause, and
         * nothing follows the clause, because the rule preview's dry run cuts the text at the
         * first " WHERE " and appends the rest to a COUNT query. Columns are selected with *,
         * which copyTableData matches by name.
         */
        public String getSelectQuery(DatabaseDialect dialect, String schema, String tableName) {
            String sql = "SELECT * FROM " + dialect.qualify(schema, tableName);
            if (whereClause != null && !whereClause.isBlank()) {
                sql += " WHERE " + whereClause;
            }
            return sql;
        }
    }
}
