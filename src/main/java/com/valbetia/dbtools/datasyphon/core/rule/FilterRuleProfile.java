/*
 * Holds a named row-filter setup that can be serialized: RuleCondition entries joined by AND or
 * OR, a flag to copy every row when no condition applies, custom WHERE text keyed by table, and a
 * set of excluded table names. Jackson skips unknown JSON properties when reading, so input with
 * extra fields still loads. Two factory methods build a blank profile and a two-condition example.
 * Getters hand out the live collections, so callers edit a profile in place, and setters store
 * whatever reference they are given.
 */
package com.valbetia.dbtools.datasyphon.core.rule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterRuleProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * toString returns the label, so anything that renders the enum through toString shows the
     * label text instead of AND or OR.
     */
    public enum LogicalOperator {
        AND("AND (Match All)"),
        OR("OR (Match Any)");

        private final String description;

        LogicalOperator(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * These initializers give every no-argument instance its defaults, and a reader that fills
     * fields through setters leaves any field missing from the input at these values.
     */
    private String profileName = "Default Filter Profile";
    private String description = "Default conditional rule with fallback copy all";
    private LogicalOperator combineOperator = LogicalOperator.AND;
    private boolean fallbackCopyAll = true;
    private List<RuleCondition> conditions = new ArrayList<>();

    // Custom WHERE clauses per table
    private Map<String, String> tableCustomWhere = new LinkedHashMap<>();

    // Excluded tables list
    private Set<String> excludedTables = new HashSet<>();

    /**
     * Only the name and description differ from the field defaults, and the conditions list is
     * replaced with a new empty list.
     */
    public static FilterRuleProfile createDefaultTemplate() {
        FilterRuleProfile profile = new FilterRuleProfile();
        profile.setProfileName("New Filter Rule");
        profile.setDescription("Custom database row filter rules. If not matched, fallback to copy all data.");
        profile.setCombineOperator(LogicalOperator.AND);
        profile.setFallbackCopyAll(true);
        profile.setConditions(new ArrayList<>());
        return profile;
    }

    /**
     * Builds two LIKE conditions with the same pattern on two columns, numbered 1 and 2 through
     * the last constructor argument, under the AND operator set above.
     */
    public static FilterRuleProfile createSampleTemplate() {
        FilterRuleProfile profile = new FilterRuleProfile();
        profile.setProfileName("Case & Receive Filter (2026)");
        profile.setDescription("Filter where RECV_NO like '%/2026%' or CASE_NO specified. If not found, copy all data.");
        profile.setCombineOperator(LogicalOperator.AND);
        profile.setFallbackCopyAll(true);
        
        List<RuleCondition> list = new ArrayList<>();
        list.add(new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 1));
        list.add(new RuleCondition("CASE_NO", RuleCondition.Operator.LIKE, "%/2026%", 2));
        profile.setConditions(list);
        return profile;
    }

    /**
     * A null condition is ignored without error, but the call throws if setConditions stored null
     * or a list that cannot be changed.
     */
    public void addCondition(RuleCondition condition) {
        if (condition != null) {
            this.conditions.add(condition);
        }
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LogicalOperator getCombineOperator() {
        return combineOperator;
    }

    public void setCombineOperator(LogicalOperator combineOperator) {
        this.combineOperator = combineOperator;
    }

    public boolean isFallbackCopyAll() {
        return fallbackCopyAll;
    }

    public void setFallbackCopyAll(boolean fallbackCopyAll) {
        this.fallbackCopyAll = fallbackCopyAll;
    }

    public List<RuleCondition> getConditions() {
        return conditions;
    }

    /**
     * The list is stored without copying. Passing null makes addCondition and toString throw
     * NullPointerException.
     */
    public void setConditions(List<RuleCondition> conditions) {
        this.conditions = conditions;
    }

    public Map<String, String> getTableCustomWhere() {
        return tableCustomWhere;
    }

    public void setTableCustomWhere(Map<String, String> tableCustomWhere) {
        this.tableCustomWhere = tableCustomWhere;
    }

    public Set<String> getExcludedTables() {
        return excludedTables;
    }

    public void setExcludedTables(Set<String> excludedTables) {
        this.excludedTables = excludedTables;
    }

    @Override
    public String toString() {
        // Example: a profile named "A" with two conditions prints "A (2 conditions)".
        return profileName + " (" + conditions.size() + " conditions)";
    }
}
