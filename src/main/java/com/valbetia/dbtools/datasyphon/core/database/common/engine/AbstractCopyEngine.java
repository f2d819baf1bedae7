/*
 * Copies one database job from a source connection to a target connection as a fixed pipeline. The
 * steps run in this order: session hooks, sequences, routines, per-table DDL chosen by the
 * conflict mode, constraint disable, filtered row copy, index creation, constraint re-enable, then
 * views and triggers. Subclasses change behaviour by overriding protected hooks, while run keeps
 * the order. The steps share the cancel and pause flags, a failed-object list that every step
 * appends to, the set of tables created in this run, and the row and time counters. Table-level
 * failures end in a rerun profile and an HTML error report written to disk.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolution;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.engine.TableDependencySorter;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.IndexMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.core.rule.RuleEngine;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the whole CopyEngine pipeline in run. Subclasses supply their own name and override
 * the no-op hooks (session setup, pre and post pipeline, virtual-column inspection, value
 * sanitising, batch choice, post-copy) rather than the order of the steps.
 */
public abstract class AbstractCopyEngine implements CopyEngine {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCopyEngine.class);

    protected final CopyTaskConfig config;
    /**
     * Never null after construction, because a null listener is replaced by a no-op. This lets
     * emit call it without checking.
     */
    protected final Consumer<CopyProgressEvent> progressListener;
    /**
     * May be null; handleFailure then answers IGNORE for every failure and the pipeline goes on.
     */
    protected final ErrorResolutionHandler errorResolutionHandler;

    /**
     * Set by cancel, or when a failure is resolved as CANCEL. Loops read it through
     * checkCancellation, which throws, and the phase guards in run read it directly to skip whole
     * phases.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Polled by waitIfPaused every 300 ms. A pause takes effect only at the check points between
     * objects, rows and delay slices, never in the middle of a statement.
     */
    protected final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Every failure recorded in this run, in order, whether it went through handleFailure or was
     * added directly for an index error. Any entry makes the final event FAILED, and the list
     * itself is passed in progress events.
     */
    protected final java.util.List<FailedObjectEntry> failedObjects = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /**
     * Upper-cased names of tables created during this run, cleared at the start of run. Under
     * UPDATE_EXISTING these tables get a plain INSERT and full index creation instead of an upsert
     * and only-missing indexes.
     */
    protected final java.util.Set<String> newlyCreatedTables = new java.util.HashSet<>();

    /**
     * Becomes true once the handler answers IGNORE_ALL and then stays true, so later failures are
     * recorded without asking.
     */
    protected boolean ignoreAllErrors = false;
    /**
     * Both files are set only by autoGenerateRerunProfile, each after it is written. They stay
     * null when no table failed or when writing did not succeed.
     */
    protected File autoSavedRerunProfileFile = null;
    protected File autoSavedErrorReportFile = null;

    /**
     * SQL of the most recent CREATE TABLE or ADD COLUMN tried for the current table. It is reset
     * to null before each table's DDL step, so a failure entry reports only that table's
     * statement.
     */
    protected volatile String lastAttemptedTableDdl = null;
    /**
     * Wall-clock start and end in milliseconds. The end stays 0 while the run is going, so
     * getElapsedMillis measures live time.
     */
    protected long executionStartTime = 0L;
    protected volatile long executionEndTime = 0L;
    /**
     * Running total of rows copied across all tables, also passed to the copy helpers as the count
     * before the current table.
     */
    protected long totalCopiedRows = 0;

    public AbstractCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, ErrorResolutionHandler errorResolutionHandler) {
        this.config = config;
        this.progressListener = progressListener != null ? progressListener : e -> {};
        this.errorResolutionHandler = errorResolutionHandler;
    }

    @Override
    public void cancel() {
        // Only raises the flag. The worker stops at its next check point and run reports the stop
        // through a FAILED event.
        cancelled.set(true);
    }

    @Override
    public void setPaused(boolean isPaused) {
        paused.set(isPaused);
    }

    @Override
    public boolean isPaused() {
        return paused.get();
    }

    @Override
    public List<FailedObjectEntry> getFailedObjects() {
        // Returns a new list on each call, so callers iterate a snapshot while the engine keeps
        // appending.
        return new ArrayList<>(failedObjects);
    }

    @Override
    public File getAutoSavedRerunProfileFile() {
        return autoSavedRerunProfileFile;
    }

    @Override
    public File getAutoSavedErrorReportFile() {
        return autoSavedErrorReportFile;
    }

    @Override
    public long getElapsedMillis() {
        // Returns 0 before run has started. While running, the end is the current time; after the
        // run, the stored end is used. Example: start 10,000 and end 12,500 give 2,500. The max
        // guard keeps a clock that steps backwards from producing a negative value.
        if (executionStartTime <= 0L) return 0L;
        long end = executionEndTime > 0L ? executionEndTime : System.currentTimeMillis();
        return Math.max(0L, end - executionStartTime);
    }

    /**
     * Formats milliseconds as HH:MM:SS after clamping negatives to zero. A positive value under
     * one second keeps its millisecond count: 450 gives '00:00:00 (450ms)'. Otherwise 3,723,500 ms
     * is 3,723 s, which is 1 hour, 2 minutes and 3 seconds, giving '01:02:03'; 0 gives '00:00:00'.
     * Hours are not wrapped at 24.
     */
    public static String formatDurationMillis(long elapsedMillis) {
        long safeMs = Math.max(0L, elapsedMillis);
        long secs = safeMs / 1000L;
        if (safeMs > 0L && secs == 0L) {
            return String.format("00:00:00 (%dms)", safeMs);
        }
        long hours = secs / 3600L;
        long mins = (secs % 3600L) / 60L;
        long remainingSecs = secs % 60L;
        return String.format("%02d:%02d:%02d", hours, mins, remainingSecs);
    }

    @Override
    public void run() {
        // Resets timing, the row total and the created-table set before anything else, so this
        // run's report does not include earlier values.
        executionEndTime = 0L;
        executionStartTime = System.currentTimeMillis();
        totalCopiedRows = 0;
        newlyCreatedTables.clear();

        // Both dialects come from the configured database types. The rule engine evaluates
        // per-table filters and skip flags against the source dialect during the data phase.
        DatabaseDialect sourceDialect = DatabaseDialectFactory.getDialect(config.getSourceConfig().getDatabaseType());
        DatabaseDialect targetDialect = DatabaseDialectFactory.getDialect(config.getTargetConfig().getDatabaseType());
        RuleEngine ruleEngine = new RuleEngine(config.getRuleProfile(), sourceDialect);

        emit(new CopyProgressEvent(CopyProgressEvent.EventType.STARTED,
                null, 0, 0, 0, 0, 0,
                "Starting " + getEngineName() + " (" + sourceDialect.getDatabaseType().getDisplayName() +
                        " -> " + targetDialect.getDatabaseType().getDisplayName() + ")", null));

        // Resources close in reverse order: target, source, then the query session. The source
        // comes from a pool named SourcePool and the target from TargetPool, and the outer finally
        // closes all pools whatever the outcome.
        try (ConsoleLogger.QuerySession qs = ConsoleLogger.openQuerySession("Replication Pipeline");
             Connection sourceConn = ConnectionManager.getConnection(config.getSourceConfig(), "SourcePool", true);
             Connection targetConn = ConnectionManager.getConnection(config.getTargetConfig(), "TargetPool", false)) {

            // The source is only read. With autocommit off, each read runs in a transaction that
            // endSourceTransaction ends after every step, so the source transaction is not held
            // open across objects.
            sourceConn.setReadOnly(true);
            sourceConn.setAutoCommit(false);
            // Ensure we start on autocommit set to true, meaning each statement automatically commits!
            targetConn.setAutoCommit(true);
            // Tracks whether the inner pipeline reached its normal end. If it did not, the inner
            // finally rolls the source transaction back instead of committing it.
            boolean sourcePipelineCompleted = false;
            try {
                // The hooks run in this order, each followed by a source commit, so neither leaves
                // a source transaction open for the next step.
                configureSession(sourceConn, targetConn, sourceDialect, targetDialect);
                endSourceTransaction(sourceConn, false);
                preExecutePipeline(sourceConn, targetConn, sourceDialect, targetDialect);
                endSourceTransaction(sourceConn, false);

                // Tables selected in the config, as metadata; null and empty both mean no tables.
                var tables = config.getSelectedTables();
                boolean hasTables = tables != null && !tables.isEmpty();
                // Views, sequences, triggers and procedures count as work on their own, so the
                // pipeline still runs for them with an empty table list.
                boolean hasOtherObjects = config.isCopyViews() || config.isCopySequences() || config.isCopyTriggers() || config.isCopyProcedures();

                // With nothing to copy, the run emits COMPLETED and returns. The finally blocks
                // still run, which closes the pools and sets the end time.
                if (!hasTables && !hasOtherObjects) {
                    endSourceTransaction(sourceConn, false);
                    sourcePipelineCompleted = true;
                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.COMPLETED,
                            null, 0, 0, 0, 0, 0, "No objects selected for copy.", null, 1.0, "No objects selected", failedObjects));
                    return;
                }

                List<TableMetadata> sortedTables;
                if (hasTables) {
                    emit(CopyProgressEvent.log("Sorting " + tables.size() + " tables based on Foreign Key dependencies..."));
                    // Tables are ordered for insertion by their foreign key dependencies. The same
                    // order drives the DDL, constraint and data phases.
                    sortedTables = TableDependencySorter.sortForInsert(tables);
                } else {
                    sortedTables = Collections.emptyList();
                }

                String sourceSchema = config.getSourceConfig().getSchemaName();
                String targetSchema = config.getTargetConfig().getSchemaName();

                boolean runSchemaStep = config.isCopySchemaStructures();
                // totalActions counts one unit per table for DDL, one per table for data, and one
                // per selected view, sequence, distinct trigger and routine, with a floor of 1 so
                // it is never a zero divisor. Example: 10 tables with schema and data, 3 views and
                // 2 sequences give 10+10+3+2 = 25, so after 5 finished steps progress is 0.2.
                int ddlSteps = runSchemaStep ? sortedTables.size() : 0;
                int dataSteps = config.isCopyData() ? sortedTables.size() : 0;
                int viewSteps = config.isCopyViews() ? (config.getSelectedViews() != null ? config.getSelectedViews().size() : 0) : 0;
                int seqSteps = config.isCopySequences() ? (config.getSelectedSequences() != null ? config.getSelectedSequences().size() : 0) : 0;
                // Triggers are counted distinct, matching the de-duplication in copyTriggers.
                int trgSteps = config.isCopyTriggers() ? (config.getSelectedTriggers() != null ? (int) config.getSelectedTriggers().stream().distinct().count() : 0) : 0;
                int procSteps = config.isCopyProcedures() ? (config.getSelectedRoutines() != null ? config.getSelectedRoutines().size() : 0) : 0;

                int totalActions = Math.max(1, ddlSteps + dataSteps + viewSteps + seqSteps + trgSteps + procSteps);
                // Held in a one-element array so the step helpers can increment the shared counter
                // in place.
                int[] completedActions = {0};

                // Each object step starts only if no cancellation has been raised. A step that
                // meets cancellation part-way throws out of run to the outer catch.
                if (config.isCopySequences() && !cancelled.get()) {
                    copySequences(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions);
                }

                if (config.isCopyProcedures() && !cancelled.get()) {
                    // The last argument is totalCopiedRows, which is still 0 here because no data
                    // has been copied yet; it only appears in progress events.
                    copyRoutines(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions, totalCopiedRows);
                }

                if (runSchemaStep && !cancelled.get()) {
                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.SCHEMA_STEP,
                            null, 0, sortedTables.size(), 0, 0, 0,
                            "Preparing Schema and table definitions on Target (" + config.getConflictMode().getDescription() + ")...",
                            null, (double) completedActions[0] / totalActions, "Preparing Schema", failedObjects));
                    // Skipped when the target schema is null or blank. A failure to create the
                    // schema is only logged, and the per-table DDL then fails on its own if the
                    // schema is really missing.
                    ensureTargetSchemaExists(targetConn, targetDialect, targetSchema);
                for (int i = 0; i < sortedTables.size(); i++) {
                    // Cancellation and pause are checked before each table, outside the try below.
                    // A cancellation here leaves the loop and run rather than being recorded as a
                    // DDL failure.
                    checkCancellation();
                    waitIfPaused();
                    TableMetadata table = sortedTables.get(i);
                    String tableName = table.getTableName();

                    // Existence is checked once per table and used both for the progress message
                    // and for the conflict-mode branch below.
                    boolean existsOnTarget = checkTableExists(targetConn, targetSchema, tableName);

                            String actionMsg = (config.getConflictMode() == ConflictMode.UPDATE_EXISTING && existsOnTarget) ?
                                    "Updating DDL (" + (i + 1) + "/" + sortedTables.size() + "): " + tableName :
                                    "Creating DDL (" + (i + 1) + "/" + sortedTables.size() + "): " + tableName;

                            // Progress before this table's DDL step; for example, 3 of 25 steps
                            // done gives 0.12.
                            double p = (double) completedActions[0] / totalActions;
                            emit(new CopyProgressEvent(CopyProgressEvent.EventType.SCHEMA_STEP,
                                    tableName, i + 1, sortedTables.size(), 0, 0, totalCopiedRows, actionMsg, null, p, actionMsg, failedObjects));

                            // Each object step is followed by a one-second wait that still
                            // responds to cancel and pause.
                            delayOneSecond();

                            try {
                                lastAttemptedTableDdl = null;
                                // DROP_AND_RECREATE drops an existing table and creates it anew.
                                // TRUNCATE_ONLY, UPDATE_EXISTING and SKIP_EXISTING create the
                                // table only when it is missing; otherwise they clear it, extend
                                // it or leave it alone. Every path that runs executeCreateTable
                                // also marks the table as newly created, which later turns off
                                // upsert and only-missing index logic for it.
                                if (config.getConflictMode() == ConflictMode.DROP_AND_RECREATE) {
                                    if (existsOnTarget) {
                                        // A failed drop is only logged, and creation is still
                                        // attempted afterwards.
                                        try (Statement stmt = targetConn.createStatement()) {
                                            stmt.execute(targetDialect.getDropTableSql(targetSchema, tableName));
                                            emit(CopyProgressEvent.log("Dropped table on target: " + tableName));
                                        } catch (SQLException ex) {
                                            // Table might not exist
                                            emit(CopyProgressEvent.log("Notice: Drop table " + tableName + ": " + ex.getMessage()));
                                        }
                                    }
                                    executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                                    markNewlyCreatedTable(tableName);
                                } else if (config.getConflictMode() == ConflictMode.TRUNCATE_ONLY) {
                                    if (existsOnTarget) {
                                        // If data copy step will truncate right before inserting, skip the redundant
                                        // delete here. When data copy is deselected, the truncate step is never
                                        // reached later, so we still need to clean up the existing rows here.
                                        if (!config.isCopyData()) {
                                            try (Statement stmt = targetConn.createStatement()) {
                                                stmt.execute(targetDialect.getTruncateTableSql(targetSchema, tableName));
                                                emit(CopyProgressEvent.log("Truncated table on target: " + tableName));
                                            } catch (SQLException e) {
                                                emit(CopyProgressEvent.log("Warning during truncate " + tableName + ": " + e.getMessage()));
                                            }
                                        } else {
                                            emit(CopyProgressEvent.log("Table exists on target (will be truncated in data phase): " + tableName));
                                        }
                                    } else {
                                        // Table does not exist on target, must create it
                                        emit(CopyProgressEvent.log("Table not found on target, creating table: " + tableName));
                                        executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                                        markNewlyCreatedTable(tableName);
                                    }
                                } else if (config.getConflictMode() == ConflictMode.UPDATE_EXISTING) {
                                    if (existsOnTarget) {
                                        emit(CopyProgressEvent.log("Table exists on target, syncing missing columns & comments safely: " + tableName));
                                        // Adds missing columns and syncs comments without altering
                                        // existing columns or rows.
                                        updateExistingTableStructure(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                                    } else {
                                        // Table does not exist on target, must create it
                                        emit(CopyProgressEvent.log("Table not found on target, creating table: " + tableName));
                                        executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                                        markNewlyCreatedTable(tableName);
                                    }
                                } else if (config.getConflictMode() == ConflictMode.SKIP_EXISTING) {
                                    // SKIP_EXISTING leaves an existing table's structure
                                    // untouched; its rows are still appended by plain INSERT in
                                    // the data phase.
                                    if (existsOnTarget) {
                                        emit(CopyProgressEvent.log("Table already exists on target (Skipping DDL): " + tableName));
                                    } else {
                                        // Table does not exist on target, must create it
                                        emit(CopyProgressEvent.log("Table not found on target, creating table: " + tableName));
                                        executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                                        markNewlyCreatedTable(tableName);
                                    }
                                }

                                // If copyData is not selected, we must create indexes here because the
                                // data-copy step (which creates indexes) will not run for this table.
                                if (config.isCopySchemaStructures() && !config.isCopyData()) {
                                    createIndexesForTable(targetConn, targetDialect, targetSchema, table);
                                }

                                // Commit DDL and static metadata operations immediately on target
                                if (!targetConn.getAutoCommit()) {
                                    // Autocommit is on during this phase, so this commit runs only
                                    // when the target connection is in manual-commit mode.
                                    targetConn.commit();
                                }
                                // End source transaction to avoid locking long metadata schemas
                                endSourceTransaction(sourceConn, false);

                            } catch (Exception e) {
                                // Rollback target on failure
                                try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (SQLException ignored) {}
                                // Rolls the source back so the next table starts a fresh source
                                // transaction.
                                endSourceTransaction(sourceConn, true);
                                // Record failure and prompt
                                FailedObjectEntry entry = new FailedObjectEntry(
                                        tableName,
                                        "TABLE_DDL",
                                        "DDL",
                                        e.getMessage(),
                                        e instanceof SQLException ? ((SQLException) e).getSQLState() : null,
                                        lastAttemptedTableDdl,
                                        0
                                );
                                // Only CANCEL stops the phase: the remaining tables are recorded
                                // as not run and the loop breaks. IGNORE and any other answer move
                                // on to the next table.
                                ErrorResolution res = handleFailure(entry);
                                if (res == ErrorResolution.CANCEL) {
                                    cancelled.set(true);
                                    collectRemainingTablesOnCancel(i, sortedTables);
                                    break;
                                }
                            } finally {
                                // The step counts as done whether it succeeded or failed, so
                                // progress always advances.
                                completedActions[0]++;
                            }
                        }
                    }

                    // Constraints and triggers on the target are disabled before data loading and
                    // re-enabled after it, but only when there are tables and the run was not
                    // cancelled. Both calls only log their failures.
                    boolean manageConstraints = !sortedTables.isEmpty() && !cancelled.get() && (config.isCopyData() || config.isCopySchemaStructures());
                    if (manageConstraints) {
                        disableConstraints(targetConn, targetDialect, targetSchema, sortedTables);
                    }

                try {
                    if (config.isCopyData() && !cancelled.get()) {
                        // Switch to manual commit for batch data copy efficiency (performance optimization)
                        targetConn.setAutoCommit(false);
                        // From here the target is in manual-commit mode. The copy helpers commit
                        // per batch or per statement, and the finally below commits leftovers and
                        // restores autocommit for the view and trigger steps.
                        try {
                            emit(new CopyProgressEvent(CopyProgressEvent.EventType.DATA_STEP,
                                    null, 0, sortedTables.size(), 0, 0, totalCopiedRows, "Starting batch data copy with Rule Engine filters...", null, (double) completedActions[0] / totalActions, "Data Copy Phase", failedObjects));

                            for (int i = 0; i < sortedTables.size(); i++) {
                                // A cancellation thrown here is outside the per-table try. It
                                // leaves the data phase through the finally and reaches run's
                                // outer catch.
                                checkCancellation();
                                waitIfPaused();

                                TableMetadata table = sortedTables.get(i);
                                int tableIndex = i + 1;

                                // Evaluate rule engine for row filters or Skip flag
                                var eval = ruleEngine.evaluateTable(table);

                                // Table count step (executed during the data phase, prior to data copy start)
                                if (!eval.isSkipData()) {
                                    // Replaces the table's estimated row count with an exact,
                                    // filtered count, which gives copyTableData the denominator
                                    // for its progress fractions. If counting fails, the catalog
                                    // estimate is kept.
                                    countRowsForTable(sourceConn, sourceDialect, sourceSchema, table, eval, tableIndex, sortedTables.size(), totalCopiedRows, completedActions[0], totalActions);

                                    String currentAction = "Copying Data (" + tableIndex + "/" + sortedTables.size() + "): " + table.getTableName();
                                    double p = (double) completedActions[0] / totalActions;
                                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_STARTED,
                                            table.getTableName(), tableIndex, sortedTables.size(),
                                            0, table.getEstimatedRowCount(), totalCopiedRows,
                                            "Table " + tableIndex + "/" + sortedTables.size() + " [" + table.getTableName() + "]: " + eval.getMatchedReason(),
                                            null, p, currentAction, failedObjects));

                                    // Rows are cleared before copying in TRUNCATE_ONLY. In
                                    // DROP_AND_RECREATE they are cleared only when the schema step
                                    // did not run, since with that step the table was just
                                    // recreated empty. SKIP_EXISTING and UPDATE_EXISTING keep
                                    // existing rows.
                                    boolean shouldTruncate = config.getConflictMode() == ConflictMode.TRUNCATE_ONLY ||
                                            (!config.isCopySchemaStructures() && config.getConflictMode() == ConflictMode.DROP_AND_RECREATE);
                                    if (shouldTruncate) {
                                        try {
                                            // Existence is re-checked because the schema step may
                                            // have been skipped or may have failed for this table.
                                            // The truncate or delete is committed on its own,
                                            // before any batch is sent.
                                            if (checkTableExists(targetConn, targetSchema, table.getTableName())) {
                                                try (Statement stmt = targetConn.createStatement()) {
                                                    // Try standard dialect-specific TRUNCATE first (faster)
                                                    try {
                                                        stmt.execute(targetDialect.getTruncateTableSql(targetSchema, table.getTableName()));
                                                        if (!targetConn.getAutoCommit()) targetConn.commit();
                                                        emit(CopyProgressEvent.log("Truncated table on target: " + table.getTableName()));
                                                    } catch (SQLException truncEx) {
                                                        // Fallback: target may be a view/protected or not allow TRUNCATE — use standard SQL DELETE
                                                        logger.warn("TRUNCATE failed on {}, falling back to DELETE: {}", table.getTableName(), truncEx.getMessage());
                                                        // PostgreSQL aborts the transaction on the failed TRUNCATE,
                                                        // so it is rolled back before the DELETE.
                                                        if (!targetConn.getAutoCommit()) targetConn.rollback();
                                                        // The fallback runs a plain DELETE on the same
                                                        // statement. If that also fails, the outer catch
                                                        // logs a warning and the copy still goes ahead.
                                                        String fallbackSql = "DELETE FROM " + targetDialect.qualify(targetSchema, table.getTableName());
                                                        stmt.execute(fallbackSql);
                                                        if (!targetConn.getAutoCommit()) targetConn.commit();
                                                        emit(CopyProgressEvent.log("Deleted existing rows from table on target (fallback): " + table.getTableName()));
                                                    }
                                                }
                                            } else {
                                                // Table not found on target, create it before inserting data
                                                if (!config.isCopySchemaStructures()) {
                                                    // A missing table is created here only when the
                                                    // schema step did not run. When the schema step did
                                                    // run, a still-missing table is left for the insert
                                                    // to fail on.
                                                    emit(CopyProgressEvent.log("Table not found on target, creating table: " + table.getTableName()));
                                                    executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                                                    markNewlyCreatedTable(table.getTableName());
                                                    if (!targetConn.getAutoCommit()) targetConn.commit();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Log warning and continue
                                            emit(CopyProgressEvent.log("Warning during table cleanup on " + table.getTableName() + ": " + e.getMessage()));
                                        }
                                    }

                                    try {
                                        // Receives the row total before this table and the
                                        // completed-step count so it can report overall progress
                                        // per batch. It returns the number of rows read and sent
                                        // for this table.
                                        long copiedInTable = copyTableData(sourceConn, targetConn, sourceDialect, targetDialect, table, eval, targetSchema, tableIndex, sortedTables.size(), totalCopiedRows, completedActions[0], totalActions);
                                        totalCopiedRows += copiedInTable;
                                        // The subclass post-copy hook runs first, and indexes are
                                        // built only after the rows are loaded.
                                        postCopyTableData(targetConn, targetDialect, targetSchema, table);

                                        // --- ALWAYS CREATE INDEXES AFTER DATA COPY COMPLETES ---
                                        createIndexesForTable(targetConn, targetDialect, targetSchema, table);

                                        // Progress uses completedActions + 1 because this table's
                                        // step is only counted in the finally below.
                                        emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_COMPLETED,
                                                table.getTableName(), tableIndex, sortedTables.size(),
                                                copiedInTable, table.getEstimatedRowCount(), totalCopiedRows,
                                                "Completed [" + table.getTableName() + "] (" + copiedInTable + " rows copied)",
                                                null, (double) (completedActions[0] + 1) / totalActions, currentAction, failedObjects));
                                    } catch (Exception e) {
                                        String failedSql;
                                        String sqlState = null;
                                        // A TableDataCopyException carries the exact SQL that
                                        // failed: the select, the insert, or the insert with the
                                        // row's values. Other exceptions get a generic INSERT INTO
                                        // stub for the report.
                                        if (e instanceof TableDataCopyException tde) {
                                            failedSql = tde.getFailedSql();
                                            sqlState = tde.getSQLState();
                                        } else {
                                            failedSql = "INSERT INTO " + targetDialect.qualify(targetSchema, table.getTableName());
                                            if (e instanceof SQLException sqle) {
                                                sqlState = sqle.getSQLState();
                                            }
                                        }
                                        // Unlike the DDL entry, this one stores the overall
                                        // copied-row total at the time of failure.
                                        FailedObjectEntry entry = new FailedObjectEntry(
                                                table.getTableName(),
                                                "TABLE_DATA",
                                                "DATA",
                                                e.getMessage(),
                                                sqlState,
                                                failedSql,
                                                totalCopiedRows
                                        );
                                        // As in the DDL phase, CANCEL records the remaining tables
                                        // as not run, including tables whose DDL already
                                        // succeeded.
                                        ErrorResolution res = handleFailure(entry);
                                        if (res == ErrorResolution.CANCEL) {
                                            cancelled.set(true);
                                            collectRemainingTablesOnCancel(i, sortedTables);
                                            break;
                                        }
                                    } finally {
                                        completedActions[0]++;
                                    }
                                } else {
                                    // Table skipped
                                    table.setEstimatedRowCount(0);
                                    // Rule-skipped tables still get their indexes and count as a
                                    // finished data step. No count query and no row cleanup run
                                    // for them.
                                    String currentAction = "Skipping Data (" + tableIndex + "/" + sortedTables.size() + "): " + table.getTableName();
                                    double p = (double) completedActions[0] / totalActions;
                                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_STARTED,
                                            table.getTableName(), tableIndex, sortedTables.size(),
                                            0, 0, totalCopiedRows,
                                            "Table " + tableIndex + "/" + sortedTables.size() + " [" + table.getTableName() + "]: " + eval.getMatchedReason(),
                                            null, p, currentAction, failedObjects));
                                    emit(CopyProgressEvent.log("Skipping data for " + table.getTableName() + " (" + eval.getMatchedReason() + ")"));
                                    // Create indexes immediately if schema was copied but table data was skipped
                                    createIndexesForTable(targetConn, targetDialect, targetSchema, table);
                                    completedActions[0]++;
                                }
                            }
                        } finally {
                            // Commit any remaining batches left over
                            try {
                                // Errors from this last commit are swallowed, so they do not
                                // replace an exception already leaving the data phase.
                                if (!targetConn.getAutoCommit()) {
                                    targetConn.commit();
                                }
                            } catch (SQLException e) {
                            }
                            // Restore autocommit
                            try {
                                targetConn.setAutoCommit(true);
                            } catch (SQLException ignored) {}
                        }
                    }
                } finally {
                    // Runs after the data phase ends normally, breaks on CANCEL or is left by a
                    // cancellation thrown out of the loops.
                    if (manageConstraints) {
                        enableConstraints(targetConn, targetDialect, targetSchema, sortedTables);
                    }
                }

                    // Copy Views & Triggers (Sequences & Procedures are copied before table DDL)
                    if (config.isCopyViews() || config.isCopyTriggers()) {
                        if (!cancelled.get()) {
                            // Views and triggers come after data and constraints, using the
                            // remaining share of totalActions.
                            copyOtherSchemaObjects(sourceConn, targetConn, sourceDialect, targetDialect, targetSchema, completedActions, totalActions, totalCopiedRows);
                        }
                    }

                    // The post hook runs, then a final source commit. Only after both is the
                    // source pipeline counted as completed.
                    postExecutePipeline(sourceConn, targetConn, sourceDialect, targetDialect);
                    endSourceTransaction(sourceConn, false);
                    sourcePipelineCompleted = true;

                    // The end time is fixed before the rerun files are written, so the report's
                    // duration does not include writing them.
                    executionEndTime = System.currentTimeMillis();
                    // Automatically generate Rerun Profile if there are failed objects
                    if (!failedObjects.isEmpty()) {
                        // Writes files only when at least one table-level failure exists. Failures
                        // of indexes, views, sequences, triggers or routines alone still make the
                        // result FAILED but produce no files.
                        autoGenerateRerunProfile();
                    }

                    // Integer division gives whole seconds, so 2,999 ms shows as 2s.
                    long elapsed = getElapsedMillis() / 1000;
                    String finishMsg = cancelled.get() ? "Replication process stopped by user. Processed with " + failedObjects.size() + " incomplete objects." :
                            "Database copy finished! Total rows copied: " + totalCopiedRows + " (Elapsed: " + elapsed + "s)";

                    // Any recorded failure, including non-fatal index entries, makes the final
                    // event FAILED.
                    CopyProgressEvent.EventType finalType = (cancelled.get() || !failedObjects.isEmpty()) ?
                            CopyProgressEvent.EventType.FAILED : CopyProgressEvent.EventType.COMPLETED;

                    emit(new CopyProgressEvent(finalType, null, sortedTables.size(), sortedTables.size(),
                            0, 0, totalCopiedRows, finishMsg, null, 1.0, "Finished", failedObjects));
            } finally {
                // Any way out of the block other than the normal end rolls the source back.
                if (!sourcePipelineCompleted) {
                    endSourceTransaction(sourceConn, true);
                }
            }
        } catch (Exception e) {
            // Cancellation arrives here as the RuntimeException from checkCancellation. The
            // cancelled flag, not the exception type, decides which message is sent.
            executionEndTime = System.currentTimeMillis();
            if (cancelled.get()) {
                emit(CopyProgressEvent.log("Copy process was cancelled by user."));
                if (!failedObjects.isEmpty()) {
                    autoGenerateRerunProfile();
                }
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.FAILED,
                        null, 0, 0, 0, 0, totalCopiedRows, "Process cancelled by user.", e, 1.0, "Cancelled", failedObjects));
            } else {
                logger.error("Copy pipeline failed", e);
                if (!failedObjects.isEmpty()) {
                    autoGenerateRerunProfile();
                }
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.FAILED,
                        null, 0, 0, 0, 0, totalCopiedRows, "Execution failed: " + e.getMessage(), e, 1.0, "Failed", failedObjects));
            }
        } finally {
            // Covers the early return for an empty selection, which leaves the end time unset.
            if (executionEndTime <= 0L) {
                executionEndTime = System.currentTimeMillis();
            }
            // Runs after try-with-resources has already closed both connections and the query
            // session.
            ConnectionManager.closeAllPools();
        }
    }

    // --- PIPELINE HOOK METHODS ---
    protected String getEngineName() {
        // The default name shown in the STARTED message is the concrete class's simple name.
        return this.getClass().getSimpleName();
    }

    /**
     * The four-argument form delegates to the target-only form, so a subclass can override either
     * one. Overriding this form replaces the delegation.
     */
    protected void configureSession(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        configureSession(targetConn, targetDialect);
    }

    protected void configureSession(Connection targetConn, DatabaseDialect targetDialect) throws SQLException {
        // no-op default
    }

    protected void preExecutePipeline(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        // no-op default
    }

    protected void postExecutePipeline(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        // no-op default
    }

    /**
     * Ends the current source read transaction by committing or rolling back, but only in
     * manual-commit mode. With a null connection or autocommit on, it does nothing. Errors are
     * swallowed so that cleanup does not hide the error that led to it.
     */
    protected void endSourceTransaction(Connection sourceConn, boolean rollback) {
        if (sourceConn == null) return;
        try {
            if (!sourceConn.getAutoCommit()) {
                if (rollback) {
                    sourceConn.rollback();
                } else {
                    sourceConn.commit();
                }
            }
        } catch (SQLException e) {
            // Ignore rollback/commit errors on read-only snapshots
        }
    }

    protected void ensureTargetSchemaExists(Connection targetConn, DatabaseDialect targetDialect, String targetSchema) {
        if (targetSchema == null || targetSchema.isBlank()) {
            return;
        }

        try {
            targetDialect.ensureSchemaExists(targetConn, targetSchema);
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: could not ensure target schema '" + targetSchema + "': " + e.getMessage()));
        }
    }

    /**
     * Disables constraints for all sorted tables in one dialect call. A failure is logged and the
     * copy continues with constraints active.
     */
    protected void disableConstraints(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, List<TableMetadata> sortedTables) {
        emit(CopyProgressEvent.log("Disabling foreign keys and triggers temporarily on Target..."));
        try {
            targetDialect.disableConstraintsAndTriggers(targetConn, targetSchema, sortedTables);
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: Could not disable constraints on target: " + e.getMessage()));
            // Ignore errors during disable and continue
        }
    }

    /**
     * Uses the same table list as disableConstraints. A failure here is only logged and the run
     * continues.
     */
    protected void enableConstraints(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, List<TableMetadata> sortedTables) {
        emit(CopyProgressEvent.log("Re-enabling foreign keys and triggers on Target..."));
        try {
            targetDialect.enableConstraintsAndTriggers(targetConn, targetSchema, sortedTables);
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: Could not re-enable constraints on target: " + e.getMessage()));
        }
    }

    /**
     * Copies each sequence from its source DDL, adapted to the target schema and cleaned for JDBC.
     * With no configured selection, it lists every sequence in the source schema. A failure of the
     * listing ends the step with only a log message and no failed entry. A failure for one
     * sequence goes through handleFailure, and CANCEL sets the flag and returns.
     */
    protected void copySequences(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, String sourceSchema, String targetSchema, int[] completedActions, int totalActions) {
        try {
            List<String> sequences = config.getSelectedSequences() != null ? config.getSelectedSequences() : sourceDialect.listSequences(sourceConn, sourceSchema);
            int totalSeqs = sequences.size();
            for (int sIdx = 0; sIdx < totalSeqs; sIdx++) {
                checkCancellation();
                waitIfPaused();
                String seq = sequences.get(sIdx);
                String actionMsg = "Creating Sequence (" + (sIdx + 1) + "/" + totalSeqs + "): " + seq;
                double p = (double) completedActions[0] / totalActions;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, seq, sIdx + 1, totalSeqs, 0, 0, 0, actionMsg, null, p, actionMsg, failedObjects));

                delayOneSecond();
                String currentExecSql = null;
                try {
                    // DDL that is null, blank or starts with '--' is treated as unavailable. The
                    // sequence is passed over without a message but still counted as a completed
                    // step.
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, seq, "SEQUENCE");
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        String adapted = adaptNativeTableDdl(ddl, sourceSchema, targetSchema);
                        String execSql = DdlCleaner.cleanForJdbc(adapted, "SEQUENCE");
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied Sequence: " + seq));
                    }
                } catch (SQLException e) {
                    endSourceTransaction(sourceConn, true);
                    FailedObjectEntry entry = new FailedObjectEntry(seq, "SEQUENCE", "OBJECTS", e.getMessage(), e.getSQLState(), currentExecSql, 0);
                    if (handleFailure(entry) == ErrorResolution.CANCEL) {
                        cancelled.set(true);
                        return;
                    }
                } finally {
                    // Runs on success, on failure and on the CANCEL return alike, so every
                    // sequence ends its source transaction, and every selected one advances the
                    // step counter. Sequences listed from the source have no steps in totalActions.
                    endSourceTransaction(sourceConn, false);
                    if (config.getSelectedSequences() != null) completedActions[0]++;
                }
            }
        } catch (SQLException ex) {
            endSourceTransaction(sourceConn, true);
            emit(CopyProgressEvent.log("Warning listing sequences: " + ex.getMessage()));
        }
    }

    /**
     * Creates one table on the target. When source and target have the same type, it first tries
     * the source's own DDL adapted to the target schema. Otherwise, or if that yields nothing, it
     * generates DDL from metadata. If native DDL fails to run, a generated statement is tried once
     * when it differs. Rethrows the original error when every attempt fails; when no DDL can be
     * produced at all, it only logs and returns normally.
     */
    protected void executeCreateTable(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, String sourceSchema, String targetSchema, TableMetadata table) throws SQLException {
        String tableName = table.getTableName();
        String ddl = null;
        boolean usedNativeDdl = false;

        // Try native DDL extraction when source and target use the same dialect
        if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
            try {
                String nativeDdl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, tableName, "TABLE");
                if (nativeDdl != null && !nativeDdl.isBlank() && !nativeDdl.startsWith("--")) {
                    ddl = adaptNativeTableDdl(nativeDdl, sourceSchema, targetSchema);
                    usedNativeDdl = true;
                }
            } catch (Exception ex) {
                // A failed extraction rolls the source back and falls through to
                // metadata-generated DDL.
                endSourceTransaction(sourceConn, true);
                logger.debug("Native DDL extraction failed for table {}: {}", tableName, ex.getMessage());
            }
        }

        // Fallback: generate DDL from metadata
        if (ddl == null || ddl.isBlank()) {
            ddl = targetDialect.generateCreateTableDdl(table, targetSchema);
            usedNativeDdl = false;
        }

        if (ddl != null && !ddl.isBlank()) {
            String execDdl = cleanDdlForJdbc(ddl, "TABLE");
            // Recorded before execution so the DDL-phase failure entry can show the statement that
            // failed.
            lastAttemptedTableDdl = execDdl;
            try (Statement stmt = targetConn.createStatement()) {
                stmt.execute(execDdl);
                emit(CopyProgressEvent.log("Created table DDL on target: " + tableName));

                // If native DDL was used on MySQL, comments are already embedded — skip applyTableComments
                if (!usedNativeDdl || targetDialect.getDatabaseType() != DatabaseType.MYSQL) {
                    applyTableComments(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                }
            } catch (SQLException e) {
                // DDL failed — for same-dialect copies retry with metadata-generated DDL if it differs
                if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
                    // The fallback is compared with the uncleaned DDL that just failed. When the
                    // first attempt already used generated DDL, the same statement is not run
                    // again.
                    String fallbackDdl = targetDialect.generateCreateTableDdl(table, targetSchema);
                    if (fallbackDdl != null && !fallbackDdl.equals(ddl)) {
                        String cleanFallback = cleanDdlForJdbc(fallbackDdl, "TABLE");
                        lastAttemptedTableDdl = cleanFallback;
                        try (Statement stmt2 = targetConn.createStatement()) {
                            stmt2.execute(cleanFallback);
                            emit(CopyProgressEvent.log("Created table DDL on target (via fallback): " + tableName));
                            applyTableComments(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                            return;
                        } catch (SQLException ex2) {
                            logger.warn("Fallback DDL creation also failed for {}: {}", tableName, ex2.getMessage());
                        }
                    }
                }
                emit(CopyProgressEvent.log("Warning: Failed to create table DDL for " + tableName + ": " + e.getMessage()));
                // The original error is rethrown, not the fallback's, while lastAttemptedTableDdl
                // points at the fallback if one was tried.
                throw e;
            }
        } else {
            emit(CopyProgressEvent.log("Warning: No DDL could be generated for table: " + tableName));
        }
    }

    /**
     * Names are stored upper-cased with the root locale, so 'Orders' and 'ORDERS' count as the
     * same table.
     */
    protected void markNewlyCreatedTable(String tableName) {
        if (tableName != null) {
            newlyCreatedTables.add(tableName.toUpperCase(java.util.Locale.ROOT));
        }
    }

    protected boolean isNewlyCreatedTable(String tableName) {
        return tableName != null && newlyCreatedTables.contains(tableName.toUpperCase(java.util.Locale.ROOT));
    }

    /**
     * Hook for subclasses to rewrite each generated ADD COLUMN statement before it runs; the
     * default returns it unchanged.
     */
    protected String adaptColumnDdl(String sql) {
        return sql;
    }

    /**
     * Adds columns that exist in the source metadata but not on the target, then applies comments.
     * Names are compared lower-cased. If the target's columns cannot be read, no columns are added
     * but comments are still applied. A failing ADD is retried once as nullable when the column is
     * NOT NULL with no default and is neither identity nor virtual. Any other failure, or a failed
     * retry, reaches the DDL phase as a table failure.
     */
    protected void updateExistingTableStructure(Connection sourceConn, Connection targetConn,
                                                DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                                                String sourceSchema, String targetSchema, TableMetadata table) throws SQLException {
        // Detect columns currently existing on target table
        java.util.Set<String> existingCols = getTargetColumnNames(targetConn, targetDialect, targetSchema, table.getTableName());

        if (existingCols != null && table.getColumns() != null) {
            for (ColumnMetadata col : table.getColumns()) {
                if (col.getName() == null) continue;
                if (!existingCols.contains(col.getName().toLowerCase(java.util.Locale.ROOT))) {
                    String addSql = adaptColumnDdl(targetDialect.generateAddColumnDdl(table, col, targetSchema, false));
                    if (addSql != null && !addSql.isBlank()) {
                        lastAttemptedTableDdl = addSql; // Reported in the failure entry if ALTER TABLE fails
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(addSql);
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                            emit(CopyProgressEvent.log("Added missing column [" + col.getName() + "] to target table: " + table.getTableName()));
                        } catch (java.sql.SQLException ex) {
                            // Rollback the failed ALTER TABLE to reset the JDBC connection state
                            try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (java.sql.SQLException ignored) {}

                            // A NOT NULL column without a DEFAULT cannot be added to a table that already has rows
                            boolean hasDefault = col.getDefaultValue() != null && !col.getDefaultValue().isBlank();
                            // A NOT NULL column that has a default, or an identity or virtual
                            // column, goes to the rethrow below instead of the nullable retry.
                            if (!col.isNullable() && !hasDefault && !col.isIdentity() && !col.isVirtualColumn()) {
                                // Add as nullable instead to safely allow existing table rows
                                String nullableSql = adaptColumnDdl(targetDialect.generateAddColumnDdl(table, col, targetSchema, true));
                                lastAttemptedTableDdl = nullableSql;
                                try (Statement retryStmt = targetConn.createStatement()) {
                                    retryStmt.execute(nullableSql);
                                    if (!targetConn.getAutoCommit()) targetConn.commit();
                                    emit(CopyProgressEvent.log("Warning: Added column [" + col.getName() + "] to " + table.getTableName() +
                                            " as nullable because target table already has rows without a DEFAULT value."));
                                }
                            } else {
                                throw ex;
                            }
                        }
                    }
                }
            }
        }

        // Apply comments for the table and columns
        applyTableComments(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
    }

    /**
     * Reads the target's column names from the result metadata of a query that matches no rows, so
     * no data is fetched. It falls back to the column label when the name is empty and lower-cases
     * each name with the root locale. It returns null, not an empty set, when the query fails; the
     * caller reads that as unknown.
     */
    protected java.util.Set<String> getTargetColumnNames(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, String tableName) {
        java.util.Set<String> cols = new java.util.HashSet<>();
        String qual = targetDialect.qualify(targetSchema, tableName);
        try (Statement stmt = targetConn.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM " + qual + " WHERE 1=0")) {
            java.sql.ResultSetMetaData rsMeta = rs.getMetaData();
            for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                String name = rsMeta.getColumnName(i);
                if (name == null || name.isBlank()) {
                    name = rsMeta.getColumnLabel(i);
                }
                if (name != null && !name.isBlank()) {
                    cols.add(name.toLowerCase(java.util.Locale.ROOT));
                }
            }
            return cols;
        } catch (java.sql.SQLException ex) {
            // Cannot read metadata. Return null so that we skip column creation to safely avoid duplicate column errors.
            logger.warn("Could not inspect existing columns for {}.{}: {}", targetSchema, tableName, ex.getMessage());
            return null;
        }
    }

    /**
     * Collects lower-cased index names on the target table through JDBC metadata. It tries five
     * catalog, schema and table spellings: as given, lower-case, upper-case, then the schema as
     * catalog, plain and lower-cased. The first spelling that yields any name wins. When a schema
     * is given, rows from another schema or catalog are skipped. Errors yield an empty set.
     */
    protected java.util.Set<String> getExistingTargetIndexNames(Connection conn, String schema, String tableName) {
        java.util.Set<String> names = new java.util.HashSet<>();
        if (tableName == null) return names;
        java.sql.DatabaseMetaData meta;
        try { meta = conn.getMetaData(); } catch (java.sql.SQLException e) { return names; }
        String sLower = schema == null ? null : schema.toLowerCase(java.util.Locale.ROOT);
        String sUpper = schema == null ? null : schema.toUpperCase(java.util.Locale.ROOT);
        String tLower = tableName.toLowerCase(java.util.Locale.ROOT);
        String tUpper = tableName.toUpperCase(java.util.Locale.ROOT);
        String[][] patterns = {
            {null, schema, tableName},
            {null, sLower, tLower},
            {null, sUpper, tUpper},
            {schema, null, tableName},
            {sLower, null, tLower}
        };
        for (String[] p : patterns) {
            // The arguments are unique=false, which lists every index, and approximate=true.
            try (java.sql.ResultSet rs = meta.getIndexInfo(p[0], p[1], p[2], false, true)) {
                while (rs.next()) {
                    String cat = rs.getString("TABLE_CAT");
                    String sch = rs.getString("TABLE_SCHEM");
                    if (schema != null && !schema.isBlank() && !schema.equalsIgnoreCase(sch) && !schema.equalsIgnoreCase(cat)) continue;
                    String idxName = rs.getString("INDEX_NAME");
                    if (idxName != null && !idxName.isBlank()) {
                        names.add(idxName.toLowerCase(java.util.Locale.ROOT));
                    }
                }
            } catch (Exception ignored) {
            }
            if (!names.isEmpty()) break;
        }
        return names;
    }

    /**
     * Returns the table unchanged when it already has primary keys or when none can be found.
     * Otherwise it reads the target's key columns using the same five spellings as
     * getExistingTargetIndexNames. It then returns a new TableMetadata with the same remarks,
     * columns and indexes plus the found keys, and leaves the original object as it was.
     */
    protected com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata ensurePrimaryKeysPresent(Connection conn, String schema, com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata table) {
        if (table == null) return null;
        if (table.getPrimaryKeys() != null && !table.getPrimaryKeys().isEmpty()) return table;

        java.sql.DatabaseMetaData meta;
        try { meta = conn.getMetaData(); } catch (java.sql.SQLException e) { return table; }
        String tableName = table.getTableName();
        String sLower = schema == null ? null : schema.toLowerCase(java.util.Locale.ROOT);
        String sUpper = schema == null ? null : schema.toUpperCase(java.util.Locale.ROOT);
        String tLower = tableName.toLowerCase(java.util.Locale.ROOT);
        String tUpper = tableName.toUpperCase(java.util.Locale.ROOT);

        String[][] patterns = {
            {null, schema, tableName},
            {null, sLower, tLower},
            {null, sUpper, tUpper},
            {schema, null, tableName},
            {sLower, null, tLower}
        };

        // Keyed by KEY_SEQ so composite keys come out in key order; rows (2,'b') and (1,'a') yield
        // [a, b].
        java.util.TreeMap<Short, String> pkOrdered = new java.util.TreeMap<>();
        for (String[] p : patterns) {
            try (java.sql.ResultSet rs = meta.getPrimaryKeys(p[0], p[1], p[2])) {
                while (rs.next()) {
                    String cat = rs.getString("TABLE_CAT");
                    String sch = rs.getString("TABLE_SCHEM");
                    if (schema != null && !schema.isBlank() && !schema.equalsIgnoreCase(sch) && !schema.equalsIgnoreCase(cat)) continue;
                    short seq = rs.getShort("KEY_SEQ");
                    String colName = rs.getString("COLUMN_NAME");
                    if (colName != null && !colName.isBlank()) {
                        pkOrdered.put(seq, colName);
                    }
                }
            } catch (Exception ignored) {}
            if (!pkOrdered.isEmpty()) break;
        }

        if (pkOrdered.isEmpty()) return table;

        com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata copy = new com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata(table.getSchema(), table.getTableName());
        copy.setRemarks(table.getRemarks());
        copy.setColumns(table.getColumns());
        copy.setIndexes(table.getIndexes());
        copy.setPrimaryKeys(new java.util.ArrayList<>(pkOrdered.values()));
        return copy;
    }

    /**
     * Applies table and column comments on the target. A single statement runs directly. Several
     * are first tried together, as dialect-combined blocks or as a JDBC batch, with one commit. If
     * batching throws, or the dialect returns no batched form, each statement runs separately and
     * individual failures are logged and skipped. The method does not throw SQLException.
     */
    protected void applyTableComments(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, String sourceSchema, String targetSchema, TableMetadata table) {
        java.util.List<String> individualDdls = targetDialect.generateCommentDdl(table, targetSchema);
        if (individualDdls == null || individualDdls.isEmpty()) {
            return;
        }

        // Single statement: no batching needed
        if (individualDdls.size() == 1) {
            int applied = executeCommentsIndividually(targetConn, table, individualDdls);
            if (applied > 0) {
                emit(CopyProgressEvent.log("Synced " + applied + " table/column comment(s) on target: " + table.getTableName()));
            }
            return;
        }

        try {
            if (targetDialect.usesCombinedCommentBlocks()) {
                java.util.List<String> combinedBlocks = targetDialect.generateBatchedCommentDdl(table, targetSchema);
                if (combinedBlocks != null && !combinedBlocks.isEmpty()) {
                    try (Statement stmt = targetConn.createStatement()) {
                        // A driver SQLException or an AbstractMethodError from this call is
                        // ignored, and the blocks run anyway.
                        try { stmt.setEscapeProcessing(false); } catch (java.sql.SQLException | AbstractMethodError ignored) {}
                        for (String blockSql : combinedBlocks) {
                            stmt.execute(blockSql);
                        }
                    }
                    if (!targetConn.getAutoCommit()) {
                        targetConn.commit();
                    }
                    // The count reported is the number of individual statements, not the number of
                    // blocks run.
                    emit(CopyProgressEvent.log("Synced " + individualDdls.size() + " table/column comment(s) on target (batched): " + table.getTableName()));
                    return;
                }
            } else {
                java.util.List<String> batchDdls = targetDialect.generateBatchedCommentDdl(table, targetSchema);
                if (batchDdls != null && !batchDdls.isEmpty()) {
                    try (Statement stmt = targetConn.createStatement()) {
                        for (String sql : batchDdls) {
                            stmt.addBatch(sql);
                        }
                        // Any EXECUTE_FAILED result is turned into an exception, so the
                        // per-statement fallback below runs.
                        int[] results = stmt.executeBatch();
                        if (results != null) {
                            for (int r : results) {
                                if (r == java.sql.Statement.EXECUTE_FAILED) {
                                    throw new java.sql.SQLException("One or more batched comment statements failed (EXECUTE_FAILED)");
                                }
                            }
                        }
                    }
                    if (!targetConn.getAutoCommit()) {
                        targetConn.commit();
                    }
                    emit(CopyProgressEvent.log("Synced " + individualDdls.size() + " table/column comment(s) on target (batched): " + table.getTableName()));
                    return;
                }
            }
        } catch (java.sql.SQLException e) {
            try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (java.sql.SQLException ignored) {}
            logger.warn("Batched comment sync failed for {} ({}); retrying individually", table.getTableName(), e.getMessage());
            emit(CopyProgressEvent.log("Warning: Batched comment sync failed on " + table.getTableName() + " (" + e.getMessage() + "); retrying individual comment statements..."));
        }

        // Fallback to row-by-row statement execution
        int applied = executeCommentsIndividually(targetConn, table, individualDdls);
        if (applied > 0) {
            emit(CopyProgressEvent.log("Synced " + applied + " table/column comment(s) on target: " + table.getTableName()));
        }
    }

    /**
     * Runs each comment on its own statement with its own commit, rolling back only that one on
     * failure. Returns how many succeeded.
     */
    private int executeCommentsIndividually(Connection targetConn, TableMetadata table, java.util.List<String> commentDdls) {
        int applied = 0;
        for (String sql : commentDdls) {
            try (Statement stmt = targetConn.createStatement()) {
                stmt.execute(sql);
                if (!targetConn.getAutoCommit()) {
                    targetConn.commit();
                }
                applied++;
            } catch (SQLException e) {
                try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (SQLException ignored) {}
                emit(CopyProgressEvent.log("Warning: Could not apply comment on " + table.getTableName() + ": " + e.getMessage()));
                logger.warn("Failed executing comment DDL [{}]: {}", sql, e.getMessage());
            }
        }
        return applied;
    }

    /**
     * Creates the table's secondary indexes on the target. It skips indexes with no columns,
     * indexes whose column list equals the primary key list, and indexes named like a primary key
     * ('primary', '*_pkey', 'pk_*'). Under UPDATE_EXISTING, for a table not created in this run,
     * only indexes missing by name are created. Otherwise each index is dropped by name and
     * recreated. Failures are logged and appended to failedObjects without prompting.
     */
    protected void createIndexesForTable(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, TableMetadata table) {
        if (table.getIndexes() == null || table.getIndexes().isEmpty()) return;
        boolean onlyMissing = config.getConflictMode() == ConflictMode.UPDATE_EXISTING
                && !isNewlyCreatedTable(table.getTableName());
        java.util.Set<String> existingIndexes = onlyMissing
                ? getExistingTargetIndexNames(targetConn, targetSchema, table.getTableName())
                : java.util.Collections.emptySet();
        for (IndexMetadata index : table.getIndexes()) {
            if (index.getColumns() == null || index.getColumns().isEmpty()) continue;
            // List.equals is order-sensitive, so an index on (b, a) over a primary key (a, b) is
            // still created.
            if (table.getPrimaryKeys() != null && !table.getPrimaryKeys().isEmpty() && index.getColumns().equals(table.getPrimaryKeys())) continue;
            if (index.getName() != null && ("primary".equalsIgnoreCase(index.getName()) || index.getName().toLowerCase().endsWith("_pkey") || index.getName().toLowerCase().startsWith("pk_"))) continue;
            if (onlyMissing && index.getName() != null
                    && existingIndexes.contains(index.getName().toLowerCase(java.util.Locale.ROOT))) continue;

            // Drop any existing index of the same name before re-creating it
            if (!onlyMissing) {
                // Drop errors, including for an index that does not exist yet, are ignored after a
                // rollback.
                try {
                    String dropSql = targetDialect.getDropIndexSql(targetSchema, index.getName(), table.getTableName());
                    try (Statement stmt = targetConn.createStatement()) {
                        stmt.execute(dropSql);
                        if (!targetConn.getAutoCommit()) targetConn.commit();
                    }
                } catch (SQLException ignored) {
                    try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (SQLException re) {}
                }
            }

            // Builds 'CREATE [UNIQUE] <target clause> ON <qualified table> (<columns>)', with each
            // column quoted by the target dialect and separated by ', '.
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE ");
            if (index.isUnique()) {
                sb.append("UNIQUE ");
            }
            sb.append(generateIndexTargetClause(targetDialect, targetSchema, index.getName()));
            sb.append(" ON ").append(targetDialect.qualify(targetSchema, table.getTableName())).append(" (");
            for (int k = 0; k < index.getColumns().size(); k++) {
                sb.append(targetDialect.quoteIdentifier(index.getColumns().get(k)));
                if (k < index.getColumns().size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            String createSql = sb.toString();

            String cleanSql = cleanDdlForJdbc(createSql, "INDEX");
            try (Statement stmt = targetConn.createStatement()) {
                stmt.execute(cleanSql);
                if (!targetConn.getAutoCommit()) targetConn.commit();
                emit(CopyProgressEvent.log("Created index [" + index.getName() + "] on target table: " + table.getTableName()));
            } catch (SQLException ex) {
                try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (SQLException re) {}
                // Log error but do not prompt user for indexes
                String warnMsg = "Could not create index [" + index.getName() + "] on " + table.getTableName() + ": " + ex.getMessage();
                emit(CopyProgressEvent.log("Warning: " + warnMsg));
                logger.warn(warnMsg, ex);

                // Track non-fatal index failures in the failed objects list so they are visible in the UI
                // and included in the error report.
                FailedObjectEntry indexEntry = new FailedObjectEntry(
                        index.getName() + " (" + table.getTableName() + ")",
                        "INDEX",
                        "INDEXES",
                        ex.getMessage(),
                        ex.getSQLState(),
                        cleanSql,
                        0
                );
                // Added directly rather than through handleFailure, so index errors do not prompt
                // the user or stop the run, but they still make the final result FAILED.
                failedObjects.add(indexEntry);
            }
        }
    }

    /**
     * Overridable wrapper around the dialect's clause that names the index.
     */
    protected String generateIndexTargetClause(DatabaseDialect targetDialect, String targetSchema, String indexName) {
        return targetDialect.generateIndexTargetClause(targetSchema, indexName);
    }

    /**
     * Streams one table's rows from source to target and returns the number of rows read. The
     * SELECT comes from the rule evaluation, and virtual columns are left out of the insert. The
     * statement is an upsert for pre-existing tables under UPDATE_EXISTING and a plain insert
     * otherwise. Rows go either through JDBC batches, with a row-by-row retry when a batch fails,
     * or through one statement per row with periodic commits. SQL errors leave as
     * TableDataCopyException carrying the SQL that failed.
     */
    protected long copyTableData(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                                 TableMetadata table, RuleEngine.EvaluationResult eval,
                                 String targetSchema, int tableIndex, int totalTables, long overallCopiedBefore,
                                 int completedActions, int totalActions) throws SQLException {
        String sourceSchema = config.getSourceConfig().getSchemaName();
        String selectSql = eval.getSelectQuery(sourceDialect, sourceSchema, table.getTableName());
        emit(CopyProgressEvent.log("Executing Query: " + selectSql));

        List<ColumnMetadata> allCols = table.getColumns();
        
        // Ask subclass to configure column types for compatibility (e.g. virtual columns)
        inspectVirtualColumns(sourceConn, targetConn, sourceDialect, targetDialect, table, sourceSchema, targetSchema);

        // Exclude virtual columns from insert statement
        List<ColumnMetadata> insertCols = allCols.stream().filter(c -> !c.isVirtualColumn()).toList();

        // The hook above runs before this filter so it can mark columns as virtual. A table left
        // with only virtual columns copies nothing and returns 0.
        if (insertCols.isEmpty()) {
            emit(CopyProgressEvent.log("Table " + table.getTableName() + " has only virtual columns. Skipping data copy."));
            return 0;
        }

        // UPDATE_EXISTING only upserts when the table was pre-existing on the target.
        // For tables newly created this run (and every other conflict mode) a plain INSERT is used.
        boolean useUpsert = config.getConflictMode() == ConflictMode.UPDATE_EXISTING
                && !isNewlyCreatedTable(table.getTableName());
        String insertSqlStr;
        if (useUpsert) {
            // The upsert needs key columns, so missing primary keys are looked up on the target
            // first.
            com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata upsertMeta = ensurePrimaryKeysPresent(targetConn, targetSchema, table);
            String upsertSql = targetDialect.buildUpsertStatement(upsertMeta, insertCols, targetSchema);
            if (upsertSql == null) {
                // Existing table we cannot match rows against a key — copying blindly would duplicate rows.
                // Skip the copy and tell the user.
                emit(CopyProgressEvent.log("Warning: Table [" + table.getTableName()
                        + "] already exists on target and has no Primary Key — skipping data upsert to avoid duplicating rows."));
                return 0;
            }
            insertSqlStr = upsertSql;
            emit(CopyProgressEvent.log("Using Upsert/Merge by Primary Key for existing table: " + table.getTableName()));
        } else {
            insertSqlStr = targetDialect.buildInsertStatement(table, insertCols, targetSchema);
        }
        long rowCount = 0;
        // Used here only to size the row buffer; the flush threshold is effectiveBatchSize below.
        int batchSize = config.getBatchSize() > 0 ? config.getBatchSize() : 1000;

        List<Object[]> currentBatchRows = new ArrayList<>(batchSize);
        // Subclasses may return false for tables whose column types call for per-row mode; the
        // default always batches.
        boolean useBatch = shouldUseBatchInsert(table, insertCols);
        if (!useBatch) {
            emit(CopyProgressEvent.log("Table " + table.getTableName() + " has large text/LOB/extended columns. Using direct statement execution with periodic commits to prevent Oracle ORA-01461."));
        }

        boolean sourceCompleted = false;
        try {
            // Reads run in a source transaction that the finally ends: committed after a full
            // read, rolled back if anything fails.
            if (sourceConn.getAutoCommit()) sourceConn.setAutoCommit(false);

            try (PreparedStatement selectStmt = sourceConn.prepareStatement(selectSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                // A forward-only, read-only cursor with a fetch size, 1000 when none is
                // configured, lets the driver fetch rows in chunks.
                selectStmt.setFetchSize(config.getFetchSize() > 0 ? config.getFetchSize() : 1000);
                ResultSet selectResult;
                try {
                    selectResult = selectStmt.executeQuery();
                } catch (SQLException e) {
                    // A failing SELECT is reported with the source query
                    throw new TableDataCopyException(e.getMessage(), e.getSQLState(), selectSql, e);
                }
                try (ResultSet rs = selectResult) {
                    // One insert statement is prepared for the whole table and reused across rows
                    // and batches.
                    try (PreparedStatement insertStmt = targetConn.prepareStatement(insertSqlStr)) {
                        int[] colIndices = new int[insertCols.size()];
                        for (int i = 0; i < insertCols.size(); i++) {
                            try {
                                // Source columns are matched by name. When a name is not found in
                                // the result, position i+1 in the insert column list is used,
                                // which relies on the select returning columns in that order.
                                colIndices[i] = rs.findColumn(insertCols.get(i).getName());
                            } catch (SQLException e) {
                                // Fallback to positional matching if column names don't exactly match
                                colIndices[i] = i + 1;
                            }
                        }

                        // Example: 1000 configured and 40 insert columns give 10000/40 = 250 rows
                        // per batch. 500 columns give 20, raised to the floor of 50. 5 columns
                        // give 2000, capped at the configured 1000.
                        int configuredBatchSize = config.getBatchSize() > 0 ? config.getBatchSize() : 1000;
                        // Cap the batch size by column count so a batch binds at most about 10,000 parameters (minimum 50 rows)
                        int effectiveBatchSize = Math.min(configuredBatchSize, Math.max(50, 10000 / Math.max(1, insertCols.size())));
                        int batchCount = 0;

                        while (rs.next()) {
                            // Checked per row, so cancel and pause act within one row. A
                            // cancellation here leaves as a RuntimeException, not a
                            // TableDataCopyException.
                            checkCancellation();
                            waitIfPaused();

                            boolean hasLargeString = false;
                            Object[] rowVals = new Object[insertCols.size()];
                            for (int c = 0; c < insertCols.size(); c++) {
                                Object val = rs.getObject(colIndices[c]);
                                // The sanitise hook sees every value before binding and before the
                                // long-string check.
                                val = sanitizeValueForTarget(targetDialect, val, insertCols.get(c));
                                rowVals[c] = val;

                                // Strings over 1000 chars send the row through isolated execution in direct mode
                                if (val instanceof String) {
                                    String s = (String) val;
                                    if (s.length() > 1000) hasLargeString = true;
                                }
                            }

                            // Batch mode keeps each batched row's values in currentBatchRows, so a
                            // failed batch can be replayed one row at a time.
                            if (useBatch) {
                                for (int c = 0; c < insertCols.size(); c++) {
                                    bindParameter(insertStmt, c + 1, rowVals[c], insertCols.get(c));
                                }
                                insertStmt.addBatch();
                                currentBatchRows.add(rowVals);
                                batchCount++;
                                rowCount++;

                                if (batchCount >= effectiveBatchSize) {
                                    executeBatchWithFallback(targetConn, insertStmt, insertSqlStr, insertCols, currentBatchRows);
                                    currentBatchRows.clear();
                                    batchCount = 0;

                                    // The counted rows are the denominator, and the fraction is
                                    // capped at 1.0; with a count of 0 the table fraction stays 0.
                                    // Example: 4 steps done, 500 of 2,000 rows and 25 actions give
                                    // (4 + 0.25) / 25 = 0.17.
                                    double tableFraction = table.getEstimatedRowCount() > 0 ? Math.min(1.0, (double) rowCount / table.getEstimatedRowCount()) : 0;
                                    double overallProgress = (completedActions + tableFraction) / totalActions;
                                    String actionMsg = "Copying Data (" + tableIndex + "/" + totalTables + "): " + table.getTableName();

                                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_PROGRESS,
                                            table.getTableName(), tableIndex, totalTables,
                                            rowCount, table.getEstimatedRowCount(), overallCopiedBefore + rowCount,
                                            "Copied " + rowCount + " rows...", null, overallProgress, actionMsg, failedObjects));
                                }
                            } else {
                                // Direct execution mode: rows with large strings go straight to isolated execution
                                if (hasLargeString) {
                                    // Rows with long strings skip the shared statement and go to
                                    // executeSingleRowIsolated, which can retry them with CLOB
                                    // binding. The -1 marks them as not part of a batch.
                                    executeSingleRowIsolated(targetConn, insertSqlStr, insertCols, rowVals, -1);
                                } else {
                                    try {
                                        for (int c = 0; c < insertCols.size(); c++) {
                                            bindParameter(insertStmt, c + 1, rowVals[c], insertCols.get(c));
                                        }
                                        // Each row is sent on its own; clearParameters resets the
                                        // bindings before the next row.
                                        insertStmt.executeUpdate();
                                        insertStmt.clearParameters();
                                    } catch (SQLException ex) {
                                        // Retry the row in isolation
                                        insertStmt.clearParameters();
                                        // Parameters are cleared before the retry so the shared
                                        // statement is empty for the next row. If the retry also
                                        // fails, the whole table stops with that row's error.
                                        executeSingleRowIsolated(targetConn, insertSqlStr, insertCols, rowVals, -1);
                                    }
                                }
                                // In per-row mode, batchCount only counts rows since the last
                                // commit.
                                batchCount++;
                                rowCount++;

                                // Commit on the target after every effectiveBatchSize rows
                                if (batchCount >= effectiveBatchSize) {
                                    if (!targetConn.getAutoCommit()) {
                                        targetConn.commit();
                                    }
                                    batchCount = 0;
                                    double tableFraction = table.getEstimatedRowCount() > 0 ? Math.min(1.0, (double) rowCount / table.getEstimatedRowCount()) : 0;
                                    double overallProgress = (completedActions + tableFraction) / totalActions;
                                    String actionMsg = "Copying Data (" + tableIndex + "/" + totalTables + "): " + table.getTableName();
                                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_PROGRESS,
                                            table.getTableName(), tableIndex, totalTables,
                                            rowCount, table.getEstimatedRowCount(), overallCopiedBefore + rowCount,
                                            "Copied " + rowCount + " rows...", null, overallProgress, actionMsg, failedObjects));
                                }
                            }
                        }

                        // Flushes the last partial batch, or commits the remaining per-row
                        // inserts.
                        if (useBatch && batchCount > 0) {
                            executeBatchWithFallback(targetConn, insertStmt, insertSqlStr, insertCols, currentBatchRows);
                            currentBatchRows.clear();
                        } else if (!useBatch && batchCount > 0) {
                            if (!targetConn.getAutoCommit()) {
                                targetConn.commit();
                            }
                        }
                    }
                } catch (SQLException e) {
                    // Errors already wrapped pass through unchanged. Any other SQL error after the
                    // select has started is reported with the insert SQL.
                    if (e instanceof TableDataCopyException) throw e;
                    throw new TableDataCopyException(e.getMessage(), e.getSQLState(), insertSqlStr, e);
                }
            } catch (SQLException e) {
                if (e instanceof TableDataCopyException) throw e;
                // Reached by failures while preparing or configuring the select, which are
                // reported with the select SQL.
                throw new TableDataCopyException(e.getMessage(), e.getSQLState(), selectSql, e);
            }

            sourceCompleted = true;
        } finally {
            // Rolls the source back unless the whole read finished.
            endSourceTransaction(sourceConn, !sourceCompleted);
        }
        return rowCount;
    }

    /**
     * Hook run after each table's rows are copied and before its indexes are built; the default
     * does nothing.
     */
    protected void postCopyTableData(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, TableMetadata table) {
        // no-op default
    }

    /**
     * Hook that may adjust the table's column metadata before the insert columns are chosen, for
     * example by marking columns virtual so they are left out. The default does nothing.
     */
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect,
                                         DatabaseDialect targetDialect, TableMetadata table,
                                         String sourceSchema, String targetSchema) {
        // no-op default
    }

    /**
     * Hook for converting each value read from the source before it is bound on the target; its
     * result also feeds the long-string check. The default passes values through.
     */
    protected Object sanitizeValueForTarget(DatabaseDialect targetDialect, Object val, ColumnMetadata col) {
        return val; // no-op default
    }

    /**
     * Returning false switches the table to per-row mode: one executeUpdate per row, with a commit
     * every effectiveBatchSize rows.
     */
    protected boolean shouldUseBatchInsert(TableMetadata table, List<ColumnMetadata> insertCols) {
        return true; // default
    }

    /**
     * Binds one value by its runtime type and the column's metadata. Null uses setNull with the
     * column's JDBC type. Blobs and Clobs are streamed with their lengths, and byte arrays are set
     * as bytes. A string is streamed as characters when the type name contains CLOB, TEXT or LONG,
     * or when the JDBC type is CLOB, NCLOB or a long varchar kind (a 'MEDIUMTEXT' column, for
     * example); other strings use setString. Any other value tries setObject with the column type,
     * then untyped setObject if the driver rejects that.
     */
    protected void bindParameter(PreparedStatement stmt, int paramIndex, Object val, ColumnMetadata col) throws SQLException {
        if (val == null) {
            stmt.setNull(paramIndex, col.getDataType());
            return;
        }
        if (val instanceof java.sql.Blob b) {
            stmt.setBinaryStream(paramIndex, b.getBinaryStream(), b.length());
        } else if (val instanceof byte[]) {
            stmt.setBytes(paramIndex, (byte[]) val);
        } else if (val instanceof java.sql.Clob c) {
            stmt.setCharacterStream(paramIndex, c.getCharacterStream(), c.length());
        } else if (val instanceof String s) {
            String typeName = col.getTypeName() != null ? col.getTypeName().toUpperCase() : "";
            boolean isLobOrLargeText = typeName.contains("CLOB") || typeName.contains("TEXT") || typeName.contains("LONG") ||
                    col.getDataType() == java.sql.Types.CLOB || col.getDataType() == java.sql.Types.NCLOB ||
                    col.getDataType() == java.sql.Types.LONGVARCHAR || col.getDataType() == java.sql.Types.LONGNVARCHAR;

            if (isLobOrLargeText) {
                stmt.setCharacterStream(paramIndex, new java.io.StringReader(s), s.length());
            } else {
                stmt.setString(paramIndex, s);
            }
        } else {
            try {
                stmt.setObject(paramIndex, val, col.getDataType());
            } catch (SQLException fallbackEx) {
                stmt.setObject(paramIndex, val);
            }
        }
    }

    /**
     * Inserts one row through its own prepared statement. When the error has code 1461 or its
     * message contains 'ORA-01461', it retries once with every string over 1000 characters bound
     * through setClob. On a final failure it throws a TableDataCopyException whose SQL is the
     * insert followed by comment lines naming each column and value, labelled with the batch row
     * number when that number is positive.
     */
    protected void executeSingleRowIsolated(Connection targetConn, String insertSql, List<ColumnMetadata> insertCols, Object[] rowVals, int batchRowNumber) throws SQLException {
        try {
            try (PreparedStatement singleStmt = targetConn.prepareStatement(insertSql)) {
                for (int c = 0; c < insertCols.size(); c++) {
                    bindParameter(singleStmt, c + 1, rowVals[c], insertCols.get(c));
                }
                singleStmt.executeUpdate();
            }
        } catch (SQLException e) {
            SQLException rowEx = e;
            if (rowEx.getErrorCode() == 1461 || (rowEx.getMessage() != null && rowEx.getMessage().contains("ORA-01461"))) {
                try {
                    try (PreparedStatement clobStmt = targetConn.prepareStatement(insertSql)) {
                        for (int c = 0; c < insertCols.size(); c++) {
                            Object val = rowVals[c];
                            if (val instanceof String s && s.length() > 1000) {
                                clobStmt.setClob(c + 1, new StringReader(s));
                                continue;
                            }
                            bindParameter(clobStmt, c + 1, val, insertCols.get(c));
                        }
                        clobStmt.executeUpdate();
                    }
                    return;
                } catch (SQLException clobRetryEx) {
                    rowEx = clobRetryEx;
                }
            }
            StringBuilder sb = new StringBuilder();
            if (batchRowNumber > 0) {
                // Example: row 3 of a batch gives the insert, a blank line, '-- [FAILED ROW #3 OF
                // BATCH]:', then one '--   name = value' line per column.
                sb.append(insertSql).append("\n\n-- [FAILED ROW #").append(batchRowNumber).append(" OF BATCH]:\n-- Parameters: ");
            } else {
                sb.append(insertSql).append("\n\n-- [FAILED ROW DATA]:");
            }
            for (int c = 0; c < insertCols.size(); c++) {
                sb.append("\n--   ").append(insertCols.get(c).getName()).append(" = ").append(rowVals[c]);
            }
            throw new TableDataCopyException(rowEx.getMessage(), rowEx.getSQLState(), sb.toString(), rowEx);
        }
    }

    /**
     * Runs the buffered batch and commits. If the batch throws, it rolls back and replays the
     * buffered rows one by one, committing once all succeed. The first row that fails rolls back
     * the rows replayed before it, and its exception propagates with the row's 1-based position in
     * the batch. An empty or null buffer does nothing.
     */
    protected void executeBatchWithFallback(Connection targetConn, PreparedStatement insertStmt, String insertSql, List<ColumnMetadata> insertCols, List<Object[]> currentBatchRows) throws SQLException {
        if (currentBatchRows == null || currentBatchRows.isEmpty()) {
            return;
        }
        try {
            insertStmt.executeBatch();
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException batchEx) {
            // Rollback the failed batch to prepare the connection for isolated row-by-row execution
            try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (Exception ignored) {}
            logger.warn("Batch execution encountered driver/database issue ({}), falling back to isolated row-by-row execution for {} rows", batchEx.getMessage(), currentBatchRows.size());
            int r = 0;
            try {
                for (r = 0; r < currentBatchRows.size(); r++) {
                    executeSingleRowIsolated(targetConn, insertSql, insertCols, currentBatchRows.get(r), r + 1);
                }
                if (!targetConn.getAutoCommit()) {
                    targetConn.commit();
                }
                logger.info("Successfully recovered batch via isolated row-by-row execution ({} rows)", currentBatchRows.size());
            } catch (SQLException recoverEx) {
                try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (Exception ignored) {}
                throw recoverEx;
            }
        }
    }

    /**
     * Runs views first, then triggers, each only when selected and not cancelled.
     */
    protected void copyOtherSchemaObjects(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        String sourceSchema = config.getSourceConfig().getSchemaName();

        if (config.isCopyViews() && !cancelled.get()) {
            copyViews(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions, totalCopiedRows);
        }

        if (config.isCopyTriggers() && !cancelled.get()) {
            copyTriggers(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions, totalCopiedRows);
        }
    }

    /**
     * Copies stored procedures and functions from their source DDL. For a MYSQL target it first
     * tries to set log_bin_trust_function_creators globally and ignores a refusal. Each routine's
     * DDL is adapted, any existing routine of that name is dropped, and the DDL is made CREATE OR
     * REPLACE and cleaned for the target type. Failures go through handleFailure, with a hint
     * added when the message names that setting or the error code is 1418.
     */
    protected void copyRoutines(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, String sourceSchema, String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        try {
            // Set log_bin_trust_function_creators to 1 on MySQL target to support function/trigger creation
            if (targetDialect.getDatabaseType() == DatabaseType.MYSQL) {
                try (Statement st = targetConn.createStatement()) {
                    st.execute("SET GLOBAL log_bin_trust_function_creators = 1");
                    emit(CopyProgressEvent.log("Enabled MySQL log_bin_trust_function_creators on target."));
                } catch (SQLException ignored) {
                    // Ignore privilege errors, rely on actual creation error and UI hint if it fails
                }
            }

            // With no configured selection, every routine in the source schema is copied. A
            // failure to list them ends the step with only a warning.
            List<String> routines = config.getSelectedRoutines() != null ? config.getSelectedRoutines() : sourceDialect.listProceduresAndFunctions(sourceConn, sourceSchema);
            int totalRouts = routines.size();
            for (int rIdx = 0; rIdx < totalRouts; rIdx++) {
                String routine = routines.get(rIdx);
                checkCancellation();
                waitIfPaused();
                String actionMsg = "Creating Routine (" + (rIdx + 1) + "/" + totalRouts + "): " + routine;
                double p = (double) completedActions[0] / totalActions;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, routine, rIdx + 1, totalRouts, 0, 0, totalCopiedRows, actionMsg, null, p, actionMsg, failedObjects));

                delayOneSecond();
                String currentExecSql = null;
                try {
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, routine, "ROUTINE");
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        String adapted = adaptNativeTableDdl(ddl, sourceSchema, targetSchema);
                        // Remove any pre-existing routine of this name so the CREATE below does not collide
                        targetDialect.dropRoutineIfExists(targetConn, targetSchema, routine);
                        // Make the DDL CREATE OR REPLACE so running again replaces instead of failing
                        adapted = DdlCleaner.ensureCreateOrReplace(adapted, targetDialect.getDatabaseType());
                        String execSql = DdlCleaner.cleanForJdbc(adapted, "ROUTINE", targetDialect.getDatabaseType());
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied Routine: " + routine));
                    }
                } catch (SQLException e) {
                    endSourceTransaction(sourceConn, true);
                    String errorMsg = e.getMessage();
                    // Help users diagnose MySQL routine creation error due to binary logging and function creator permissions
                    if (errorMsg != null) {
                        if (errorMsg.contains("log_bin_trust_function_creators") || e.getErrorCode() == 1418) {
                            errorMsg += " [Hint: Target MySQL has binary logging enabled. Please run 'SET GLOBAL log_bin_trust_function_creators = 1;' with an admin user on target MySQL]";
                        }
                    }
                    FailedObjectEntry entry = new FailedObjectEntry(routine, "ROUTINE", "OBJECTS", errorMsg, e.getSQLState(), currentExecSql, 0);
                    // CANCEL returns at once. The finally still counts this routine, if selected,
                    // and ends the source transaction; the remaining routines are neither run nor
                    // recorded.
                    if (handleFailure(entry) == ErrorResolution.CANCEL) {
                        cancelled.set(true);
                        return;
                    }
                } finally {
                    endSourceTransaction(sourceConn, false);
                    if (config.getSelectedRoutines() != null) completedActions[0]++;
                }
            }
        } catch (SQLException ex) {
            endSourceTransaction(sourceConn, true);
            emit(CopyProgressEvent.log("Warning listing routines: " + ex.getMessage()));
        }
    }

    /**
     * Copies views from their source DDL. Materialized views are detected from the DDL: an
     * existing one is dropped with errors ignored, and the DDL is otherwise kept. Plain views are
     * dropped if present and made CREATE OR REPLACE; a failure to drop one is recorded as that
     * view's failure.
     */
    protected void copyViews(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, String sourceSchema, String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        try {
            List<String> views = config.getSelectedViews() != null ? config.getSelectedViews() : sourceDialect.listViews(sourceConn, sourceSchema);
            int totalViews = views.size();
            for (int vIdx = 0; vIdx < totalViews; vIdx++) {
                String view = views.get(vIdx);
                checkCancellation();
                waitIfPaused();
                String actionMsg = "Creating View (" + (vIdx + 1) + "/" + totalViews + "): " + view;
                double p = (double) completedActions[0] / totalActions;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, view, vIdx + 1, totalViews, 0, 0, totalCopiedRows, actionMsg, null, p, actionMsg, failedObjects));

                delayOneSecond();
                String currentExecSql = null;
                try {
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, view, "VIEW");
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        // Detection runs on the source DDL, before schema adaptation.
                        boolean isMView = DdlCleaner.isMaterializedView(ddl);
                        String adapted = adaptNativeTableDdl(ddl, sourceSchema, targetSchema);
                        if (isMView) {
                            dropExistingMaterializedView(targetConn, targetDialect, targetSchema, view);
                        } else {
                            // Drop any existing plain view and make the DDL CREATE OR REPLACE so reruns do not fail
                            targetDialect.dropViewIfExists(targetConn, targetSchema, view);
                            adapted = DdlCleaner.ensureCreateOrReplace(adapted, targetDialect.getDatabaseType());
                        }
                        String execSql = DdlCleaner.cleanForJdbc(adapted, isMView ? "MATERIALIZED_VIEW" : "VIEW", targetDialect.getDatabaseType());
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied " + (isMView ? "Materialized View" : "View") + ": " + view));
                    }
                } catch (SQLException e) {
                    endSourceTransaction(sourceConn, true);
                    FailedObjectEntry entry = new FailedObjectEntry(view, "VIEW", "OBJECTS", e.getMessage(), e.getSQLState(), currentExecSql, 0);
                    if (handleFailure(entry) == ErrorResolution.CANCEL) {
                        cancelled.set(true);
                        return;
                    }
                } finally {
                    endSourceTransaction(sourceConn, false);
                    if (config.getSelectedViews() != null) completedActions[0]++;
                }
            }
        } catch (SQLException ex) {
            endSourceTransaction(sourceConn, true);
            emit(CopyProgressEvent.log("Warning listing views: " + ex.getMessage()));
        }
    }

    /**
     * Copies triggers from their source DDL after removing duplicate names. For each trigger it
     * first tries to create the trigger's function, logging any failure. It then adapts the
     * trigger DDL, drops any existing trigger using the table named in its ON clause, and creates
     * it. Finally it disables the trigger again if the source DDL contained an ALTER TRIGGER ...
     * DISABLE.
     */
    protected void copyTriggers(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, String sourceSchema, String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        try {
            // Ensure distinct list to avoid duplicate assignment
            List<String> triggers = config.getSelectedTriggers() != null
                    ? config.getSelectedTriggers().stream().distinct().toList()
                    : sourceDialect.listTriggers(sourceConn, sourceSchema).stream().distinct().toList();
            int totalTrigs = triggers.size();
            for (int tIdx = 0; tIdx < totalTrigs; tIdx++) {
                String trigger = triggers.get(tIdx);
                checkCancellation();
                waitIfPaused();
                String actionMsg = "Creating Trigger (" + (tIdx + 1) + "/" + totalTrigs + "): " + trigger;
                double p = (double) completedActions[0] / totalActions;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, trigger, tIdx + 1, totalTrigs, 0, 0, totalCopiedRows, actionMsg, null, p, actionMsg, failedObjects));

                delayOneSecond();
                String currentExecSql = null;
                try {
                    // 1. Create the trigger's function on target first so the subsequent
                    // CREATE TRIGGER can reference it.
                    try {
                        // This inner try catches every exception, so a missing or failing helper
                        // function does not stop the trigger itself from being attempted.
                        String fnDdl = sourceDialect.extractTriggerFunctionDdl(sourceConn, sourceSchema, trigger);
                        if (fnDdl != null && !fnDdl.isBlank() && !fnDdl.startsWith("--")) {
                            String adaptedFn = adaptNativeTableDdl(fnDdl, sourceSchema, targetSchema);
                            // Make the helper CREATE OR REPLACE so the trigger DDL is reusable
                            adaptedFn = DdlCleaner.ensureCreateOrReplace(adaptedFn);
                            String execFnSql = DdlCleaner.cleanForJdbc(adaptedFn, "ROUTINE");
                            try (Statement stmt = targetConn.createStatement()) {
                                stmt.execute(execFnSql);
                                if (!targetConn.getAutoCommit()) targetConn.commit();
                            }
                            logger.info("Auto-ensured trigger function for trigger: {}", trigger);
                        }
                    } catch (Exception fnEx) {
                        endSourceTransaction(sourceConn, true);
                        // Non-fatal: function may already exist or trigger may be self-contained
                        logger.warn("Could not pre-create trigger function for trigger {}: {}",
                                trigger, fnEx.getMessage());
                    }

                    // 2. Fetch and adapt the trigger DDL itself
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, trigger, "TRIGGER");
                    // Inside, the disabled flag is read from the unadapted DDL, upper-cased and
                    // matched across lines. For example, 'CREATE TRIGGER t ...; ALTER TRIGGER t
                    // DISABLE' sets it.
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        // Detect if source trigger was disabled so we can re-disable it on target
                        boolean wasDisabled = ddl.toUpperCase().matches("(?s).*\\bALTER\\s+TRIGGER\\s+.*?\\bDISABLE\\b.*");
                        String adapted = adaptNativeTableDdl(ddl, sourceSchema, targetSchema);
                        // Force CREATE OR REPLACE so a rerun does not fail on an existing trigger
                        adapted = DdlCleaner.ensureCreateOrReplace(adapted, targetDialect.getDatabaseType());
                        adapted = targetDialect.adaptTriggerDdl(targetConn, adapted);

                        // Extract table name from ON clause to support dialect-specific drop
                        String targetTable = null;
                        // Takes the first ON in the adapted DDL and captures an optionally quoted
                        // name with an optional dotted suffix. For example, 'AFTER INSERT ON
                        // sch.orders FOR EACH ROW' yields 'sch.orders'. With no match, null is
                        // passed to the drop.
                        java.util.regex.Matcher onMatcher = java.util.regex.Pattern.compile("(?i)\\bON\\s+([\\\"`\\[]?\\w+[\\\"`\\]]?(?:\\.[^\\\"`\\[\\s]+)?)").matcher(adapted);
                        if (onMatcher.find()) {
                            targetTable = onMatcher.group(1);
                        }

                        targetDialect.dropTriggerIfExists(targetConn, targetSchema, trigger, targetTable);

                        String execSql = DdlCleaner.cleanForJdbc(adapted, "TRIGGER", targetDialect.getDatabaseType());
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            // Re-disable the trigger if it was disabled on source
                            if (wasDisabled) {
                                try {
                                    // Runs on the same statement after creation; a failure only
                                    // logs, and the trigger stays enabled.
                                    stmt.execute("ALTER TRIGGER " + targetDialect.qualify(targetSchema, trigger) + " DISABLE");
                                } catch (Exception ex) {
                                    logger.warn("Could not disable trigger after creation: {}", ex.getMessage());
                                }
                            }
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied Trigger: " + trigger));
                    }
                } catch (SQLException e) {
                    endSourceTransaction(sourceConn, true);
                    FailedObjectEntry entry = new FailedObjectEntry(trigger, "TRIGGER", "OBJECTS", e.getMessage(), e.getSQLState(), currentExecSql, 0);
                    if (handleFailure(entry) == ErrorResolution.CANCEL) {
                        cancelled.set(true);
                        return;
                    }
                } finally {
                    endSourceTransaction(sourceConn, false);
                    if (config.getSelectedTriggers() != null) completedActions[0]++;
                }
            }
        } catch (SQLException ex) {
            endSourceTransaction(sourceConn, true);
            emit(CopyProgressEvent.log("Warning listing triggers: " + ex.getMessage()));
        }
    }

    /**
     * A missing view is no error for the dialects' drops, so a drop error is logged at debug level
     * and passed on, and the view is recorded as failed instead of reported as copied.
     */
    private void dropExistingMaterializedView(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, String viewName) throws SQLException {
        try {
            targetDialect.dropMaterializedViewIfExists(targetConn, targetSchema, viewName);
        } catch (SQLException ex) {
            logger.debug("Drop existing materialized view {}.{} failed: {}", targetSchema, viewName, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Looks for the table through JDBC metadata with the names as given, lower-cased and
     * upper-cased. A row counts when its schema or catalog matches, or any row counts when schema
     * is null. If metadata finds nothing, it runs a zero-row SELECT on the qualified name. Any
     * error is read as 'does not exist'.
     */
    protected boolean checkTableExists(Connection conn, String schema, String tableName) {
        if (tableName == null) return false;
        try {
            // Try identifier case variations via JDBC metadata
            String[][] patterns = {
                {schema, tableName},
                {schema == null ? null : schema.toLowerCase(), tableName.toLowerCase()},
                {schema == null ? null : schema.toUpperCase(), tableName.toUpperCase()}
            };
            for (String[] pattern : patterns) {
                try (ResultSet rs = conn.getMetaData().getTables(null, pattern[0], pattern[1], new String[]{"TABLE"})) {
                    while (rs.next()) {
                        String cat = rs.getString("TABLE_CAT");
                        String sch = rs.getString("TABLE_SCHEM");
                        if (schema == null || schema.equalsIgnoreCase(sch) || schema.equalsIgnoreCase(cat)) return true;
                    }
                } catch (Exception ignored) {}
            }

            // Fallback: try a quick 1=0 query against the qualified table name
            com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect dialect = com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory.getDialect(config.getTargetConfig().getDatabaseType());
            // Qualifying always uses the target configuration's dialect, whichever connection is
            // passed in.
            String qual = dialect != null ? dialect.qualify(schema, tableName) : (schema != null ? (schema + "." + tableName) : tableName);
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT 1 FROM " + qual + " WHERE 1=0");
                return true;
            } catch (Exception ignored) {
                // PostgreSQL aborts an open transaction on the failed probe, which would make the
                // CREATE TABLE that follows in the data phase fail too.
                try { if (!conn.getAutoCommit()) conn.rollback(); } catch (SQLException re) {}
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records the entry, logs it, then decides how the caller continues. The answer is IGNORE when
     * ignore-all is set or there is no handler, and otherwise the handler's answer. IGNORE_ALL
     * sets the lasting flag and is returned as IGNORE, so callers only need to check for CANCEL.
     * A failure that comes from the user's cancel is answered CANCEL without asking.
     */
    protected ErrorResolution handleFailure(FailedObjectEntry entry) {
        failedObjects.add(entry);
        logger.error("Replication failure on {}: {}", entry.getObjectName(), entry.getErrorMessage());

        emit(CopyProgressEvent.log("❌ ERROR [" + entry.getPhase() + "] " + entry.getObjectName() + ": " + entry.getErrorMessage()));

        if (cancelled.get()) {
            return ErrorResolution.CANCEL;
        }
        if (ignoreAllErrors) {
            return ErrorResolution.IGNORE;
        }

        if (errorResolutionHandler != null) {
            ErrorResolution res = errorResolutionHandler.resolveError(entry);
            if (res == ErrorResolution.IGNORE_ALL) {
                ignoreAllErrors = true;
                return ErrorResolution.IGNORE;
            }
            return res;
        }

        return ErrorResolution.IGNORE;
    }

    /**
     * Adds an entry for every table after fromIndex, typed TABLE_DATA so the rerun profile
     * includes them. The table at fromIndex already has its own entry.
     */
    protected void collectRemainingTablesOnCancel(int fromIndex, List<TableMetadata> sortedTables) {
        for (int k = fromIndex + 1; k < sortedTables.size(); k++) {
            TableMetadata rem = sortedTables.get(k);
            failedObjects.add(new FailedObjectEntry(rem.getTableName(), "TABLE_DATA", "DATA", "Cancelled by user before execution", null, null, 0));
        }
    }

    /**
     * Writes a rerun profile and an HTML error report when tables failed. Failed table names come
     * from TABLE_DATA and TABLE_DDL entries, without duplicates and in first-seen order. The
     * profile takes connections and rules from the origin profile, or from a minimal one built
     * from the task config, and selects only those tables. It forces TRUNCATE_ONLY with structure
     * and data on and every other object kind off. Any error is logged and reported, not thrown.
     */
    protected void autoGenerateRerunProfile() {
        try {
            // Collect non-duplicate failed tables for rerun (TABLE_DDL or TABLE_DATA)
            java.util.Set<String> failedTableNames = new java.util.LinkedHashSet<>();
            for (FailedObjectEntry entry : failedObjects) {
                if ("TABLE_DATA".equals(entry.getObjectType()) || "TABLE_DDL".equals(entry.getObjectType())) {
                    failedTableNames.add(entry.getObjectName());
                }
            }

            if (failedTableNames.isEmpty()) {
                return;
            }

            // Get the base profile
            com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig baseProfile = config.getOriginProfile();
            if (baseProfile == null) {
                baseProfile = new com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig();
                baseProfile.setSourceConfig(config.getSourceConfig());
                baseProfile.setTargetConfig(config.getTargetConfig());
                baseProfile.setProfileName("Replication Task");
            }

            // Create the rerun profile based on the base configuration
            com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig rerunProfile = new com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig();
            rerunProfile.setProfileName("[Rerun] " + baseProfile.getProfileName());
            rerunProfile.setDescription("Auto-generated Rerun Profile for " + failedTableNames.size() + " failed/remaining tables");

            rerunProfile.setSourceConfig(baseProfile.getSourceConfig());
            rerunProfile.setTargetConfig(baseProfile.getTargetConfig());
            rerunProfile.setDatabaseType(baseProfile.getDatabaseType());
            rerunProfile.setVarcharSemantics(baseProfile.getVarcharSemantics());
            rerunProfile.setRuleProfile(baseProfile.getRuleProfile());

            // Settings adaptations for rerun
            rerunProfile.setConflictMode(com.valbetia.dbtools.datasyphon.core.model.ConflictMode.TRUNCATE_ONLY); // Recommend truncate/reload
            rerunProfile.setCopyStructure(true); // Need DDL structure if table missing on target
            rerunProfile.setCopyData(true);
            rerunProfile.setCopyViews(false);
            rerunProfile.setCopySequences(false);
            rerunProfile.setCopyTriggers(false);
            rerunProfile.setCopyRoutines(false);

            // Selected tables ONLY failed ones
            rerunProfile.setSelectedTableNames(new java.util.ArrayList<>(failedTableNames));

            // Determine target file location
            java.io.File targetDir = null;
            // Files go next to the origin profile file when it is known; otherwise they go into a
            // folder under the user's home directory, created if missing.
            if (config.getOriginProfileFile() != null && config.getOriginProfileFile().getParentFile() != null) {
                targetDir = config.getOriginProfileFile().getParentFile();
            } else {
                targetDir = new java.io.File(System.getProperty("user.home"), "Documents/DataSyphon");
            }

            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            String timeStr = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // Every character other than letters, digits, '_', '.' and '-' becomes '_', so
            // 'Nightly Sync/1' gives 'Nightly_Sync_1_rerun_<stamp>.syphon', with the stamp to the
            // second.
            String safeName = baseProfile.getProfileName().replaceAll("[^a-zA-Z0-9_.-]", "_");
            java.io.File rerunFile = new java.io.File(targetDir, safeName + "_rerun_" + timeStr + ".syphon");

            ProfileXmlManager.saveProfile(rerunProfile, rerunFile);
            autoSavedRerunProfileFile = rerunFile;

            emit(CopyProgressEvent.log("💾 Auto-generated Rerun Profile saved to: " + rerunFile.getAbsolutePath()));
            logger.info("Successfully auto-generated Rerun Profile at: {}", rerunFile.getAbsolutePath());

            // Auto-generate corresponding HTML Error Report file next to rerun profile
            java.io.File htmlReportFile = new java.io.File(targetDir, safeName + "_error_report_" + timeStr + ".html");
            String durationStr = formatDurationMillis(getElapsedMillis());
            // The report receives the duration from formatDurationMillis and the rerun file, and
            // lists every failed object, not only tables.
            String htmlContent = com.valbetia.dbtools.datasyphon.core.engine.ErrorReportGenerator.generateHtmlReport(
                    baseProfile.getProfileName(),
                    config.getSourceConfig().getDatabaseName(),
                    config.getTargetConfig().getDatabaseName(),
                    totalCopiedRows,
                    config.getSelectedTables() != null ? config.getSelectedTables().size() : 0,
                    failedObjects.size(),
                    durationStr,
                    failedObjects,
                    rerunFile
            );
            java.nio.file.Files.writeString(htmlReportFile.toPath(), htmlContent, java.nio.charset.StandardCharsets.UTF_8);
            autoSavedErrorReportFile = htmlReportFile;

            emit(CopyProgressEvent.log("📊 Error Summary HTML Report saved to: " + htmlReportFile.getAbsolutePath()));
            logger.info("Successfully generated Error Report at: {}", htmlReportFile.getAbsolutePath());

        } catch (Exception ex) {
            logger.error("Failed to auto-generate Rerun Profile or Error Report", ex);
            emit(CopyProgressEvent.log("Warning: Could not auto-generate Rerun Profile: " + ex.getMessage()));
        }
    }

    /**
     * Rewrites source schema references for the target, then applies the full cleanup for the
     * target database type. A null target config passes a null type.
     */
    protected String adaptNativeTableDdl(String ddl, String sourceSchema, String targetSchema) {
        com.valbetia.dbtools.datasyphon.core.model.DatabaseType targetType = (config.getTargetConfig() != null)
                ? config.getTargetConfig().getDatabaseType()
                : null;
        String adapted = com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner.adaptSchema(
                ddl, sourceSchema, targetSchema, targetType);
        // Apply full cleaning for the target database type
        return com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner.cleanDdl(adapted, targetType);
    }

    /**
     * JDBC-level cleanup selected by object kind and the target database type.
     */
    protected String cleanDdlForJdbc(String ddl, String objectType) {
        com.valbetia.dbtools.datasyphon.core.model.DatabaseType targetType = (config.getTargetConfig() != null)
                ? config.getTargetConfig().getDatabaseType()
                : null;
        return com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner.cleanForJdbc(ddl, objectType, targetType);
    }

    /**
     * Throws an unchecked exception, so cancellation passes through the SQLException-only catches
     * in the step helpers up to run. Catches of Exception along the way will still intercept it.
     */
    protected void checkCancellation() {
        if (cancelled.get()) {
            throw new RuntimeException(new InterruptedException("Task cancelled by user"));
        }
    }

    /**
     * Blocks while paused, polling every 300 ms. It returns on resume, on cancel so the next check
     * can throw, or on interrupt, which it restores on the thread.
     */
    protected void waitIfPaused() {
        while (paused.get() && !cancelled.get()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Logs each event at a level chosen by its type: progress at debug, failures at error with
     * their exception, the rest at info. It then passes the event to the listener on the calling
     * thread.
     */
    protected void emit(CopyProgressEvent event) {
        if (event.getType() == CopyProgressEvent.EventType.LOG_MESSAGE) {
            logger.info("[PIPELINE-LOG] {}", event.getMessage());
        } else if (event.getType() == CopyProgressEvent.EventType.TABLE_PROGRESS) {
            logger.debug("[PIPELINE-PROGRESS] [{}] {}/{} rows (Total copied: {})",
                    event.getCurrentTable(), event.getCurrentTableCopiedRows(), event.getCurrentTableTotalRows(), event.getOverallCopiedRows());
        } else if (event.getType() == CopyProgressEvent.EventType.FAILED) {
            logger.error("[PIPELINE-FAILED] {}", event.getMessage(), event.getError());
        } else {
            logger.info("[PIPELINE-{}] {}", event.getType(), event.getMessage());
        }
        progressListener.accept(event);
    }

    /**
     * An SQLException that also carries the SQL text to show for the failed table. run reads it
     * through getFailedSql when building the data failure entry.
     */
    public static class TableDataCopyException extends SQLException {
        private final String failedSql;

        public TableDataCopyException(String message, String sqlState, String failedSql, Throwable cause) {
            super(message, sqlState, cause);
            this.failedSql = failedSql;
        }

        public String getFailedSql() {
            return failedSql;
        }
    }
    /**
     * Waits about one second in ten 100 ms slices, checking cancel and pause before each slice.
     * Cancellation therefore throws within one slice, while a pause stretches the delay. An
     * interrupt restores the flag and ends the delay early.
     */
    protected void delayOneSecond() {
        int s = 0;
        while (s < 10) {
            checkCancellation();
            waitIfPaused();
            try {
                Thread.sleep(100);
                s++;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Replaces the table's estimated row count with an exact count from the source, adding the
     * rule's WHERE clause when there is one, e.g. 'SELECT COUNT(*) FROM s.t WHERE id > 10'. The
     * query times out after 180 seconds. On any failure the source is rolled back and the previous
     * estimate is kept. It emits TABLE_COUNTING before and TABLE_COUNTED after, then waits a
     * second.
     */
    protected void countRowsForTable(Connection sourceConn, DatabaseDialect sourceDialect, String sourceSchema,
                                     TableMetadata table, RuleEngine.EvaluationResult eval,
                                     int tableIndex, int totalTables, long overallCopiedRows,
                                     int completedActions, int totalActions) {
        if (eval.isSkipData()) {
            table.setEstimatedRowCount(0);
            return;
        }

        String countSql = "SELECT COUNT(*) FROM " + sourceDialect.qualify(sourceSchema, table.getTableName());
        if (eval.getWhereClause() != null && !eval.getWhereClause().isBlank()) {
            countSql = countSql + " WHERE " + eval.getWhereClause();
        }

        double p = (double) completedActions / totalActions;
        String currentAction = "Counting (" + tableIndex + "/" + totalTables + "): " + table.getTableName();

        emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_COUNTING,
                table.getTableName(), tableIndex, totalTables,
                0, table.getEstimatedRowCount(), overallCopiedRows,
                "Counting rows for table [" + table.getTableName() + "]...", null, p, currentAction, failedObjects));

        emit(CopyProgressEvent.log(String.format("Counting rows for table [%s]...", table.getTableName())));

        long start = System.currentTimeMillis();
        String resultSummary;
        try (java.sql.Statement stmt = sourceConn.createStatement()) {
            stmt.setQueryTimeout(180);
            try (java.sql.ResultSet rs = stmt.executeQuery(countSql)) {
                if (rs.next()) {
                    long cnt = rs.getLong(1);
                    table.setEstimatedRowCount(cnt);
                    double elapsedSec = (System.currentTimeMillis() - start) / 1000.0;
                    // Example summary: '12,345 rows (0.42s)'; the grouping separator follows the
                    // default locale.
                    resultSummary = String.format("%,d rows (%.2fs)", cnt, elapsedSec);
                    emit(CopyProgressEvent.log(String.format("Counted [%s]: %s", table.getTableName(), resultSummary)));
                } else {
                    // An empty result keeps the previous estimate, and its summary has no timing.
                    resultSummary = String.format("%,d rows", table.getEstimatedRowCount());
                }
            }
            endSourceTransaction(sourceConn, false);
        } catch (Exception ex) {
            endSourceTransaction(sourceConn, true);
            double elapsedSec = (System.currentTimeMillis() - start) / 1000.0;
            resultSummary = String.format("%,d rows (catalog fallback)", table.getEstimatedRowCount());
            emit(CopyProgressEvent.log(String.format("Warning: Count query failed/timed out for [%s] (%.2fs): %s. Retaining catalog estimated count: %,d",
                    table.getTableName(), elapsedSec, ex.getMessage(), table.getEstimatedRowCount())));
            logger.warn("Row count query failed for {}: {}", table.getTableName(), ex.getMessage());
        }

        emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_COUNTED,
                table.getTableName(), tableIndex, totalTables,
                0, table.getEstimatedRowCount(), overallCopiedRows,
                resultSummary, null, p, currentAction, failedObjects));

        // One-second delay after refreshing count
        delayOneSecond();
    }
}
