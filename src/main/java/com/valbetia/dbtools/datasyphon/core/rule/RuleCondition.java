/*
 * One row-filter condition of a FilterRuleProfile: a column name, a comparison operator, a value,
 * a priority (1-based; lower comes first), whether the value is a raw SQL expression or a literal
 * to quote, and whether the condition is enabled. RuleEngine turns enabled conditions into WHERE
 * text.
 */
package com.valbetia.dbtools.datasyphon.core.rule;

import java.io.Serializable;

public class RuleCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Comparison operators. toString returns a readable label (shown in the condition table and
     * the edit dialog); getSql is the SQL token put between column and value. IS_NULL and
     * IS_NOT_NULL take no value; IN and NOT_IN take a comma-separated list.
     */
    public enum Operator {
        EQUALS("Equals (=)", "="),
        NOT_EQUALS("Not equals (<>)", "<>"),
        GREATER_THAN("Greater than (>)", ">"),
        GREATER_OR_EQUAL("Greater or equal (>=)", ">="),
        LESS_THAN("Less than (<)", "<"),
        LESS_OR_EQUAL("Less or equal (<=)", "<="),
        LIKE("Like (LIKE)", "LIKE"),
        NOT_LIKE("Not like (NOT LIKE)", "NOT LIKE"),
        IN("In list (IN)", "IN"),
        NOT_IN("Not in list (NOT IN)", "NOT IN"),
        IS_NULL("Is null (IS NULL)", "IS NULL"),
        IS_NOT_NULL("Is not null (IS NOT NULL)", "IS NOT NULL");

        private final String label;
        private final String sql;

        Operator(String label, String sql) {
            this.label = label;
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }

        /** True for IS_NULL and IS_NOT_NULL, which are written without a value. */
        public boolean takesNoValue() {
            return this == IS_NULL || this == IS_NOT_NULL;
        }

        /** True for IN and NOT_IN, whose value is a comma-separated list. */
        public boolean takesList() {
            return this == IN || this == NOT_IN;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private String columnName;
    private Operator operator = Operator.EQUALS;
    private String value;
    private int priority = 1;
    private boolean expression;
    private boolean enabled = true;

    public RuleCondition() {
    }

    /** A literal (quoted) condition, enabled. */
    public RuleCondition(String columnName, Operator operator, String value, int priority) {
        this(columnName, operator, value, priority, false);
    }

    /** When expression is true the value is inserted into the SQL as typed. Enabled. */
    public RuleCondition(String columnName, Operator operator, String value, int priority, boolean expression) {
        this.columnName = columnName;
        this.operator = operator;
        this.value = value;
        this.priority = priority;
        this.expression = expression;
    }

    public String getColumnName() {
        return columnName;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isExpression() {
        return expression;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Example: "RECV_NO LIKE %/2026% (priority 1)".
        return columnName + " " + (operator != null ? operator.getSql() : "?") + " "
                + (value != null ? value : "") + " (priority " + priority + ")";
    }
}
