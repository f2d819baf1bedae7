/*
 * Everything a saved profile holds: the name and description, the database type chosen in step 1
 * (null when none, listed as MULTI), both connections, the conflict mode and VARCHAR semantics,
 * the copy scope flags, the exclude patterns, the selected tables by name and the selected views,
 * sequences, triggers and routines (null means nothing remembered), and the filter rules.
 * Plain properties with no logic; ProfileXmlManager writes and reads them.
 */
package com.valbetia.dbtools.datasyphon.core.model;

import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a new profile with an empty name, description and exclude patterns, an empty
 * selected-table list, DROP_AND_RECREATE as the conflict mode, and every scope flag on except
 * triggers. The connections, database type, VARCHAR semantics, rule profile and the four object
 * selections start null. Each setter stores the reference it is given, and each list getter
 * returns the stored list itself, so changes made through either side show in the profile.
 */
public class FullProfileConfig {
    private String profileName = "";
    private String description = "";
    /**
     * Null is allowed and means no type was chosen; there is no default here, unlike the type
     * inside ConnectionConfig, which starts as ORACLE.
     */
    private DatabaseType databaseType;
    /**
     * Both connections start null, so a caller reading a fresh profile must check them before use.
     */
    private ConnectionConfig sourceConfig;
    private ConnectionConfig targetConfig;
    /**
     * The value any caller gets when setConflictMode is never called.
     */
    private ConflictMode conflictMode = ConflictMode.DROP_AND_RECREATE;
    /**
     * Starts null rather than AS_IS, so null and AS_IS are two different stored states.
     */
    private VarcharSemantics varcharSemantics;
    private boolean copyStructure = true;
    private boolean copyData = true;
    private boolean copyViews = true;
    private boolean copySequences = true;
    /**
     * The only scope flag left at false; the other five start true.
     */
    private boolean copyTriggers;
    private boolean copyRoutines = true;
    /**
     * Kept as one string, not a list; this class neither splits nor checks it.
     */
    private String excludeTablePatterns = "";
    /**
     * Starts as an empty list while the four selections below start null, so here an empty table
     * selection and an unset one look the same, but for views, sequences, triggers and routines
     * null and empty differ.
     */
    private List<String> selectedTableNames = new ArrayList<>();
    private List<String> selectedViews;
    private List<String> selectedSequences;
    private List<String> selectedTriggers;
    private List<String> selectedRoutines;
    /**
     * May stay null; the getter returns whatever was stored, null included.
     */
    private FilterRuleProfile ruleProfile;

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

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public ConnectionConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(ConnectionConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public ConnectionConfig getTargetConfig() {
        return targetConfig;
    }

    public void setTargetConfig(ConnectionConfig targetConfig) {
        this.targetConfig = targetConfig;
    }

    public ConflictMode getConflictMode() {
        return conflictMode;
    }

    /**
     * Accepts null, which replaces the DROP_AND_RECREATE default.
     */
    public void setConflictMode(ConflictMode conflictMode) {
        this.conflictMode = conflictMode;
    }

    public VarcharSemantics getVarcharSemantics() {
        return varcharSemantics;
    }

    public void setVarcharSemantics(VarcharSemantics varcharSemantics) {
        this.varcharSemantics = varcharSemantics;
    }

    public boolean isCopyStructure() {
        return copyStructure;
    }

    public void setCopyStructure(boolean copyStructure) {
        this.copyStructure = copyStructure;
    }

    public boolean isCopyData() {
        return copyData;
    }

    public void setCopyData(boolean copyData) {
        this.copyData = copyData;
    }

    public boolean isCopyViews() {
        return copyViews;
    }

    public void setCopyViews(boolean copyViews) {
        this.copyViews = copyViews;
    }

    public boolean isCopySequences() {
        return copySequences;
    }

    public void setCopySequences(boolean copySequences) {
        this.copySequences = copySequences;
    }

    public boolean isCopyTriggers() {
        return copyTriggers;
    }

    public void setCopyTriggers(boolean copyTriggers) {
        this.copyTriggers = copyTriggers;
    }

    public boolean isCopyRoutines() {
        return copyRoutines;
    }

    public void setCopyRoutines(boolean copyRoutines) {
        this.copyRoutines = copyRoutines;
    }

    public String getExcludeTablePatterns() {
        return excludeTablePatterns;
    }

    public void setExcludeTablePatterns(String excludeTablePatterns) {
        this.excludeTablePatterns = excludeTablePatterns;
    }

    public List<String> getSelectedTableNames() {
        return selectedTableNames;
    }

    /**
     * Stores the caller's list as is, so a null argument replaces the starting empty list and
     * later calls to the getter return null.
     */
    public void setSelectedTableNames(List<String> selectedTableNames) {
        this.selectedTableNames = selectedTableNames;
    }

    public List<String> getSelectedViews() {
        return selectedViews;
    }

    public void setSelectedViews(List<String> selectedViews) {
        this.selectedViews = selectedViews;
    }

    public List<String> getSelectedSequences() {
        return selectedSequences;
    }

    public void setSelectedSequences(List<String> selectedSequences) {
        this.selectedSequences = selectedSequences;
    }

    public List<String> getSelectedTriggers() {
        return selectedTriggers;
    }

    public void setSelectedTriggers(List<String> selectedTriggers) {
        this.selectedTriggers = selectedTriggers;
    }

    public List<String> getSelectedRoutines() {
        return selectedRoutines;
    }

    public void setSelectedRoutines(List<String> selectedRoutines) {
        this.selectedRoutines = selectedRoutines;
    }

    public FilterRuleProfile getRuleProfile() {
        return ruleProfile;
    }

    public void setRuleProfile(FilterRuleProfile ruleProfile) {
        this.ruleProfile = ruleProfile;
    }
}
