/*
 * The settings of one copy run, read from the wizard's views when the run starts: both
 * connections, the conflict mode, VARCHAR semantics, the tables, the filter rules, the scope
 * flags and the selected views, sequences, triggers and routines (null means every such object in
 * the source schema, empty means none). The profile the run came from, and its file, name where
 * the rerun profile and error report are written. Batch and fetch sizes are fixed at 1000.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;

import java.io.File;
import java.util.List;

/**
 * Plain mutable holder with no validation: each setter stores exactly the value it is given, null
 * included, and each getter hands it back unchanged. Fields with no initializer keep Java's
 * defaults (null for objects, false for flags) until their setter runs.
 */
public class CopyTaskConfig {
    /**
     * Neither size has a field or setter, so nothing set on an instance can change what
     * getBatchSize and getFetchSize return.
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;
    private static final int DEFAULT_FETCH_SIZE = 1000;

    private ConnectionConfig sourceConfig;
    private ConnectionConfig targetConfig;
    /**
     * The only field with a non-default start value, so a config whose setConflictMode is never
     * called still reports DROP_AND_RECREATE. Calling the setter with null replaces it with null.
     */
    private ConflictMode conflictMode = ConflictMode.DROP_AND_RECREATE;
    /**
     * Unlike the conflict mode, this has no starting value and stays null until
     * setVarcharSemantics is called.
     */
    private VarcharSemantics varcharSemantics;
    /**
     * Holds the caller's list object itself, not a copy, so later changes the caller makes to that
     * list show through getSelectedTables.
     */
    private List<TableMetadata> selectedTables;
    private FilterRuleProfile ruleProfile;
    /**
     * All six scope flags start false, so any scope the caller never sets is reported as off.
     */
    private boolean copySchemaStructures;
    private boolean copyData;
    private boolean copyViews;
    private boolean copySequences;
    private boolean copyTriggers;
    private boolean copyProcedures;
    /**
     * These four lists are stored by reference like the table list. Passing null is the only way
     * to get the every-object meaning, because an empty list stays empty here.
     */
    private List<String> selectedViews;
    private List<String> selectedSequences;
    private List<String> selectedTriggers;
    private List<String> selectedRoutines;
    /**
     * Both origin fields stay null when the run was not started from a profile and their setters
     * are never called.
     */
    private FullProfileConfig originProfile;
    private File originProfileFile;

    /**
     * Returns the class constant on every call, whatever the connections or tables are.
     */
    public int getBatchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    public int getFetchSize() {
        return DEFAULT_FETCH_SIZE;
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

    public void setConflictMode(ConflictMode conflictMode) {
        this.conflictMode = conflictMode;
    }

    public VarcharSemantics getVarcharSemantics() {
        return varcharSemantics;
    }

    public void setVarcharSemantics(VarcharSemantics varcharSemantics) {
        this.varcharSemantics = varcharSemantics;
    }

    public List<TableMetadata> getSelectedTables() {
        return selectedTables;
    }

    /**
     * Plain reference assignment: the caller's list is kept as is, not copied.
     */
    public void setSelectedTables(List<TableMetadata> selectedTables) {
        this.selectedTables = selectedTables;
    }

    public FilterRuleProfile getRuleProfile() {
        return ruleProfile;
    }

    public void setRuleProfile(FilterRuleProfile ruleProfile) {
        this.ruleProfile = ruleProfile;
    }

    public boolean isCopySchemaStructures() {
        return copySchemaStructures;
    }

    public void setCopySchemaStructures(boolean copySchemaStructures) {
        this.copySchemaStructures = copySchemaStructures;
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

    public boolean isCopyProcedures() {
        return copyProcedures;
    }

    public void setCopyProcedures(boolean copyProcedures) {
        this.copyProcedures = copyProcedures;
    }

    public List<String> getSelectedViews() {
        return selectedViews;
    }

    public void setSelectedViews(List<String> selectedViews) {
        // No copy or check is made, so a null argument is kept as null and reported as null by the
        // getter.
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

    public FullProfileConfig getOriginProfile() {
        return originProfile;
    }

    public void setOriginProfile(FullProfileConfig originProfile) {
        this.originProfile = originProfile;
    }

    public File getOriginProfileFile() {
        return originProfileFile;
    }

    public void setOriginProfileFile(File originProfileFile) {
        this.originProfileFile = originProfileFile;
    }
}
