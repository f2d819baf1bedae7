/*
 * JavaFX panel that collects the settings from the connection, schema and rule views, builds a
 * CopyTaskConfig from them and runs a copy engine on a daemon worker thread. Progress events come
 * back through onProgressReceived, which may run off the FX thread. It queues each event onto the
 * FX thread with Platform.runLater and merges bursts of row-progress events into one.
 * applyProgressEvent then updates the cards, both progress bars and the log, and a COMPLETED or
 * FAILED event restores the buttons. On that last event it either passes an ExecutionSummaryData
 * to the registered callback or shows an alert. resetDashboard returns the panel to its idle state
 * between runs.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngineFactory;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dashboard to monitor real-time copy operations.
 * Renders live statistics cards, dual progress bars (overall tables and active
 * table rows),
 * and execution controls.
 */
public class ExecutionDashboardView extends VBox {

    /**
     * Receives every line logged by logMessage and the button actions, tagged as [EXECUTION] or
     * [ACTION].
     */
    private static final Logger logger = LoggerFactory.getLogger(ExecutionDashboardView.class);
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * A TABLE_PROGRESS message reaches the log when the table changes, when at least this many
     * milliseconds have passed since the last logged line, or when the row step below is reached.
     */
    private static final long PROGRESS_LOG_INTERVAL_MS = 5_000L;
    /**
     * Example: the last logged line was at 120,000 rows. A later event at 160,000 rows within five
     * seconds is dropped from the log, but one at 170,000 rows is logged.
     */
    private static final long PROGRESS_LOG_ROW_STEP = 50_000L;

    /**
     * Holds the newest TABLE_PROGRESS event that the FX thread has not yet applied. A non-null
     * value means a runLater task is already queued to pick it up, so further events only replace
     * the value.
     */
    private final AtomicReference<CopyProgressEvent> pendingTableProgress = new AtomicReference<>();
    /** Counts the non-progress events, so that a queued progress task can see one came after it. */
    private final AtomicInteger nonProgressEvents = new AtomicInteger();
    /**
     * The table, time and row count of the last logged progress message. They are read and written
     * in applyProgressEvent and cleared at every start and reset, so each run throttles from zero.
     */
    private String lastProgressLogTable;
    private long lastProgressLogTimeMs;
    private long lastProgressLogRows;

    // Progress Bars & Info Labels
    private final ProgressBar overallProgressBar = new ProgressBar(0);
    /**
     * Placeholder text. Events replace it with either a bare percentage or a percentage with a
     * table count, and resetDashboard restores it.
     */
    private final Label overallProgressLabel = new Label("0% (0 / 0)");
    private final ProgressBar tableProgressBar = new ProgressBar(0);
    private final Label tableProgressLabel = new Label("0");
    private final Label currentTableLabel = new Label();
    /**
     * Starts bound to an I18n key. Every event branch that sets its text unbinds it first, because
     * setting the text of a bound JavaFX property throws. resetDashboard binds it again.
     */
    private final Label tableTitle = new Label();

    // Stats UI Components
    private final FlowPane strategyScopePane = new FlowPane(6, 6);
    private final Label totalRowsCounterLabel = new Label("0");

    // Buttons
    private final Button startBtn = new Button();
    private final Button pauseBtn = new Button();
    private final Button resumeBtn = new Button();
    private final Button cancelBtn = new Button();

    // Context Dependencies
    private final ConnectionView connectionView;
    private final SchemaSelectionView schemaView;
    private final RuleBuilderView ruleView;
    /**
     * Replaced on every start and never cleared. The pause, resume and cancel handlers check it
     * for null because it stays null until the first run.
     */
    private CopyEngine currentEngine;
    private Thread workerThread;
    private Runnable onHelpRequested;

    // Timing tracking
    private Instant startTime;
    private Consumer<ExecutionSummaryData> onExecutionFinished;
    private Supplier<FullProfileConfig> currentProfileSupplier;
    private Supplier<File> currentProfileFileSupplier;

    /**
     * Builds the three-part layout: a statistics row, a card with two progress bars, and a control
     * bar. Only Start is enabled at first, and the strategy badges are filled once from the
     * current schema view.
     */
    public ExecutionDashboardView(ConnectionView connectionView, SchemaSelectionView schemaView,
            RuleBuilderView ruleView) {
        this.connectionView = connectionView;
        this.schemaView = schemaView;
        this.ruleView = ruleView;

        setSpacing(10);
        setPadding(new Insets(12));

        // Bound until the first start. startCopyProcess unbinds it so that events can write plain
        // text into it.
        I18n.bind(currentTableLabel, "dash.status.not_started");

        // 1. Top Statistics Row
        HBox statsRow = new HBox(10);

        VBox cardStrategy = createStrategyScopeCard();
        VBox cardActiveItem = createStatCard("dash.stat.active_item", currentTableLabel);
        VBox cardRows = createStatCard("dash.stat.total_rows", totalRowsCounterLabel);

        totalRowsCounterLabel.getStyleClass().addAll("title-3", "success");
        totalRowsCounterLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-weight: bold;");
        currentTableLabel.getStyleClass().add("text-bold");
        currentTableLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-size: 13px;");

        HBox.setHgrow(cardStrategy, Priority.ALWAYS);
        HBox.setHgrow(cardActiveItem, Priority.ALWAYS);
        // The rows card keeps a fixed width with a 140 pixel minimum, while the strategy and
        // active-item cards share the rest of the row.
        HBox.setHgrow(cardRows, Priority.NEVER);
        cardRows.setMinWidth(140);

        statsRow.getChildren().addAll(cardStrategy, cardActiveItem, cardRows);

        // Calculate initial strategy scopes summary
        refreshConfigurationSummary();

        // 2. Progress Panels Card
        VBox progressCard = new VBox(6);
        progressCard.getStyleClass().add("card");
        progressCard.setPadding(new Insets(8, 12, 8, 12));

        HBox overallHeader = new HBox(8);
        overallHeader.setAlignment(Pos.CENTER_LEFT);
        Label overallTitle = new Label();
        I18n.bind(overallTitle, "dash.overall.progress");
        overallTitle.getStyleClass().add("text-bold");
        overallProgressLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-size: 12.5px;");
        overallHeader.getChildren().addAll(overallTitle, overallProgressLabel);
        overallProgressBar.setMaxWidth(Double.MAX_VALUE);

        HBox tableHeader = new HBox(8);
        tableHeader.setAlignment(Pos.CENTER_LEFT);
        I18n.bind(tableTitle, "dash.table.progress");
        tableTitle.getStyleClass().add("text-muted");
        tableProgressLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-size: 12.5px;");
        tableHeader.getChildren().addAll(tableTitle, tableProgressLabel);
        tableProgressBar.setMaxWidth(Double.MAX_VALUE);

        progressCard.getChildren().addAll(overallHeader, overallProgressBar, tableHeader, tableProgressBar);

        // 3. Control Toggle Toolbar
        HBox ctrlBar = new HBox(8);
        ctrlBar.setAlignment(Pos.CENTER_LEFT);

        I18n.bind(startBtn, "dash.btn.start");
        startBtn.getStyleClass().addAll("success");
        // Start runs the same validation and launch path as triggerStartCopy.
        startBtn.setOnAction(e -> startCopyProcess());

        I18n.bind(pauseBtn, "dash.btn.pause");
        pauseBtn.getStyleClass().addAll("button-outlined", "warning");
        pauseBtn.setDisable(true);
        // Pause only sets a flag on the engine. The buttons then flip so that only Resume is
        // enabled, and Cancel stays available.
        pauseBtn.setOnAction(e -> {
            if (currentEngine != null) {
                logger.info("[ACTION] Replication process paused by user");
                currentEngine.setPaused(true);
                pauseBtn.setDisable(true);
                resumeBtn.setDisable(false);
                logMessage("Replication process paused.");
            }
        });

        I18n.bind(resumeBtn, "dash.btn.resume");
        resumeBtn.getStyleClass().addAll("button-outlined", "success");
        resumeBtn.setDisable(true);
        // Mirror of pause: it clears the engine flag and enables Pause again.
        resumeBtn.setOnAction(e -> {
            if (currentEngine != null) {
                logger.info("[ACTION] Replication process resumed by user");
                currentEngine.setPaused(false);
                pauseBtn.setDisable(false);
                resumeBtn.setDisable(true);
                logMessage("Replication process resumed.");
            }
        });

        I18n.bind(cancelBtn, "dash.btn.cancel");
        cancelBtn.getStyleClass().addAll("button-outlined", "danger");
        cancelBtn.setDisable(true);
        // Cancel asks for confirmation first and leaves the buttons as they are. They are restored
        // only when the engine later reports COMPLETED or FAILED.
        cancelBtn.setOnAction(e -> {
            if (currentEngine != null) {
                // Confirm data-copy cancellation dialog
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(I18n.get("dialog.cancel.title"));
                alert.setHeaderText(null);
                alert.setContentText(I18n.get("dialog.cancel.exec.confirm"));

                ButtonType yesBtn = new ButtonType(I18n.get("dialog.confirm.yes"), ButtonBar.ButtonData.OK_DONE);
                ButtonType noBtn = new ButtonType(I18n.get("dialog.confirm.no"), ButtonBar.ButtonData.CANCEL_CLOSE);
                alert.getButtonTypes().setAll(yesBtn, noBtn);
                DialogHelper.styleAlert(alert);

                // Closing the dialog or choosing No gives a result other than yesBtn, so the
                // engine keeps running.
                Optional<ButtonType> res = alert.showAndWait();
                if (res.isPresent() && res.get() == yesBtn) {
                    logger.info("[ACTION] Replication process cancelled by user");
                    currentEngine.cancel();
                    logMessage("Cancelling replication process...");
                }
            }
        });

        Region ctrlSpacer = new Region();
        HBox.setHgrow(ctrlSpacer, Priority.ALWAYS);

        // The handler does nothing until setOnHelpRequested supplies a callback. The tooltip is
        // fixed text and is not bound to I18n.
        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined");
        helpBtn.setStyle("-fx-padding: 5px 9px;");
        helpBtn.setTooltip(new Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        ctrlBar.getChildren().addAll(startBtn, pauseBtn, resumeBtn, cancelBtn, ctrlSpacer, helpBtn);

        getChildren().addAll(statsRow, progressCard, ctrlBar);
    }

    /**
     * Builds a card with a muted I18n-bound title above the caller's value label. The caller keeps
     * its reference to the label, so it can update the value later.
     */
    private VBox createStatCard(String titleKey, Label valueLabel) {
        VBox card = new VBox(4);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(8, 12, 8, 12));

        Label t = new Label();
        I18n.bind(t, titleKey);
        t.getStyleClass().add("text-muted");
        t.setStyle("-fx-font-size: 11px;");
        card.getChildren().addAll(t, valueLabel);
        return card;
    }

    /**
     * The badge pane is a field rather than a local, so refreshConfigurationSummary can fill it
     * again without rebuilding the card.
     */
    private VBox createStrategyScopeCard() {
        VBox card = new VBox(4);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(8, 12, 8, 12));

        Label t = new Label();
        I18n.bind(t, "dash.stat.strategy_scope");
        t.getStyleClass().add("text-muted");
        t.setStyle("-fx-font-size: 11px;");

        strategyScopePane.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().addAll(t, strategyScopePane);
        return card;
    }

    /**
     * Rebuilds the badges from scratch on every call. The pane is cleared first so repeated calls
     * never add duplicates, and a null schemaView leaves it empty. The order is fixed: conflict
     * mode, then varchar semantics, then one tag per ticked scope.
     */
    public void refreshConfigurationSummary() {
        strategyScopePane.getChildren().clear();
        if (schemaView == null) return;

        // 1. Mode Badge
        ConflictMode mode = schemaView.getConflictMode();
        if (mode != null) {
            Label modeBadge = new Label(mode.getDescription());
            modeBadge.getStyleClass().add("technical-badge");
            // Apply outlined badge style per conflict mode
            switch (mode) {
                case DROP_AND_RECREATE -> modeBadge.setStyle("-fx-background-color: -color-danger-subtle; -fx-text-fill: -color-danger-fg; -fx-border-color: -color-danger-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-weight: bold; -fx-font-size: 11px;");
                case TRUNCATE_ONLY -> modeBadge.setStyle("-fx-background-color: -color-warning-subtle; -fx-text-fill: -color-warning-fg; -fx-border-color: -color-warning-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-weight: bold; -fx-font-size: 11px;");
                case UPDATE_EXISTING -> modeBadge.setStyle("-fx-background-color: -color-success-subtle; -fx-text-fill: -color-success-fg; -fx-border-color: -color-success-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-weight: bold; -fx-font-size: 11px;");
                case SKIP_EXISTING -> modeBadge.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-weight: bold; -fx-font-size: 11px;");
                default -> {
                }
            }
            strategyScopePane.getChildren().add(modeBadge);
        }

        // 2. Varchar Semantics Badge (if Oracle is target)
        if (connectionView != null && connectionView.getTargetConfig() != null &&
                connectionView.getTargetConfig().getDatabaseType() == DatabaseType.ORACLE &&
                schemaView.getVarcharSemantics() != null) {
            // Added only when the target connection is Oracle and a semantics value is set. For
            // any other target the badge is left out.
            Label vcBadge = new Label(schemaView.getVarcharSemantics().getLabel());
            vcBadge.getStyleClass().add("technical-badge");
            vcBadge.setStyle("-fx-background-color: -color-neutral-subtle; -fx-text-fill: -color-fg-default; -fx-border-color: -color-border-default; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-size: 11px;");
            strategyScopePane.getChildren().add(vcBadge);
        }

        // 3. Checked items
        if (schemaView.isCopyStructure()) {
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.structure")));
        }
        if (schemaView.isCopyData()) {
            // A null selection counts as zero. With three tables chosen, the tag reads as the
            // localized data label followed by " (3)".
            int tblCount = schemaView.getSelectedTables() != null ? schemaView.getSelectedTables().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.data") + " (" + tblCount + ")"));
        }
        if (schemaView.isCopyViews()) {
            int count = schemaView.getSelectedViews() != null ? schemaView.getSelectedViews().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.views") + " (" + count + ")"));
        }
        if (schemaView.isCopySequences()) {
            int count = schemaView.getSelectedSequences() != null ? schemaView.getSelectedSequences().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.sequences") + " (" + count + ")"));
        }
        if (schemaView.isCopyTriggers()) {
            int count = schemaView.getSelectedTriggers() != null ? schemaView.getSelectedTriggers().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.triggers") + " (" + count + ")"));
        }
        if (schemaView.isCopyRoutines()) {
            int count = schemaView.getSelectedRoutines() != null ? schemaView.getSelectedRoutines().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.routines") + " (" + count + ")"));
        }
    }

    /**
     * Builds the smaller, muted badge used for scope tags, which stands apart from the coloured
     * conflict-mode badge.
     */
    private Label createScopeTag(String text) {
        Label tag = new Label(text);
        tag.getStyleClass().add("technical-badge");
        tag.setStyle("-fx-background-color: -color-bg-subtle; -fx-text-fill: -color-fg-muted; -fx-border-color: -color-border-subtle; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 6px; -fx-font-size: 10.5px;");
        return tag;
    }

    /**
     * Validates the selection, builds the task configuration, switches the buttons to running mode
     * and starts the engine on a new thread. It returns early with a warning, leaving the buttons
     * unchanged, if validation fails.
     */
    private void startCopyProcess() {
        // Validate selected schemas
        refreshConfigurationSummary(); // Update UI badges
        // A null table list becomes an empty list. Both the emptiness check and the log lines
        // below can then use it without a null check.
        List<TableMetadata> selectedTables = schemaView.getSelectedTables() != null ? 
                schemaView.getSelectedTables() : java.util.List.of();
        
        boolean otherObjectScopeSelected = schemaView.isCopyViews() || schemaView.isCopySequences() || 
                                           schemaView.isCopyTriggers() || schemaView.isCopyRoutines();
        boolean isTableNeeded = schemaView.isCopyStructure() || schemaView.isCopyData();
        boolean anyScopeSelected = isTableNeeded || otherObjectScopeSelected;

        // Checked before the scope check. If structure or data is ticked with no tables selected,
        // the user gets the select-tables warning. Only when nothing at all is ticked do they get
        // the no-scope warning.
        if (isTableNeeded && selectedTables.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, I18n.get("dash.alert.select_tables"));
            DialogHelper.styleAlert(alert);
            // show() does not block, so the method returns at once and the alert stays open on its
            // own.
            alert.show();
            return;
        }

        if (!anyScopeSelected) {
            Alert alert = new Alert(Alert.AlertType.WARNING, I18n.get("wizard.val.no_scope_selected"));
            DialogHelper.styleAlert(alert);
            alert.show();
            return;
        }

        // Assemble task configurations
        CopyTaskConfig taskConfig = new CopyTaskConfig();
        // Every setting is read from the other views at this moment. Changes made in those views
        // later do not reach the run that is already going.
        taskConfig.setSourceConfig(connectionView.getSourceConfig());
        taskConfig.setTargetConfig(connectionView.getTargetConfig());
        taskConfig.setConflictMode(schemaView.getConflictMode());
        taskConfig.setVarcharSemantics(schemaView.getVarcharSemantics());
        taskConfig.setSelectedTables(selectedTables);
        // The rule profile is rebuilt from the rule view's controls on every start.
        taskConfig.setRuleProfile(ruleView.buildProfileFromUI());
        
        taskConfig.setCopySchemaStructures(schemaView.isCopyStructure());
        taskConfig.setCopyData(schemaView.isCopyData());
        taskConfig.setCopyViews(schemaView.isCopyViews());
        taskConfig.setCopySequences(schemaView.isCopySequences());
        taskConfig.setCopyTriggers(schemaView.isCopyTriggers());
        taskConfig.setCopyProcedures(schemaView.isCopyRoutines());
        // The object lists are passed on exactly as the schema view returns them, unlike the table
        // list, which was turned from null into an empty list above.
        taskConfig.setSelectedViews(schemaView.getSelectedViews());
        taskConfig.setSelectedSequences(schemaView.getSelectedSequences());
        taskConfig.setSelectedTriggers(schemaView.getSelectedTriggers());
        taskConfig.setSelectedRoutines(schemaView.getSelectedRoutines());

        // Update UI buttons status
        
        currentTableLabel.textProperty().unbind();

        // Running mode: Start stays disabled until a COMPLETED or FAILED event arrives, Pause and
        // Cancel are enabled, and Resume waits for a pause.
        startBtn.setDisable(true);
        pauseBtn.setDisable(false);
        resumeBtn.setDisable(true);
        cancelBtn.setDisable(false);

        // Clears the row counter and both bars so that the previous run's values do not show while
        // the new engine starts up.
        totalRowsCounterLabel.setText("0");
        overallProgressBar.setProgress(0);
        tableProgressBar.setProgress(0);

        logMessage("=================== Starting Database Replication ===================");
        logMessage("Selected tables: " + selectedTables.size() + " tables");
        logMessage("Target conflict mode: " + taskConfig.getConflictMode().getDescription());
        if (taskConfig.getVarcharSemantics() != null) {
            logMessage("Oracle Varchar Semantics: " + taskConfig.getVarcharSemantics().getLabel());
        }

        // Set origin profile and file snapshots
        if (currentProfileSupplier != null) {
            // The profile and its file are taken as snapshots for the engine now. The profile
            // supplier is called again at finish for the summary.
            taskConfig.setOriginProfile(currentProfileSupplier.get());
        }
        if (currentProfileFileSupplier != null) {
            taskConfig.setOriginProfileFile(currentProfileFileSupplier.get());
        }

        logger.info("[ACTION] Starting replication pipeline for {} tables (ConflictMode: {}, VarcharSemantics: {})",
                selectedTables.size(), taskConfig.getConflictMode(), taskConfig.getVarcharSemantics());
        // Wall-clock start, used for the summary duration only when the engine reports no elapsed
        // time.
        startTime = Instant.now();
        // Clears the pending event and the log throttle so that nothing from an earlier run
        // carries into this one.
        pendingTableProgress.set(null);
        lastProgressLogTable = null;
        lastProgressLogTimeMs = 0L;
        lastProgressLogRows = 0L;

        // Dispatch engine
        currentEngine = CopyEngineFactory.createEngine(taskConfig, this::onProgressReceived, DialogHelper::showErrorResolutionDialog);
        workerThread = new Thread(currentEngine, "DB-Copier-Worker");
        // As a daemon thread, the worker does not keep the JVM alive if the application exits
        // during a copy.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * Entry point for engine events, which may arrive on the worker thread. All UI work is handed
     * to the FX thread. Row-progress events are merged so that a fast copy cannot flood the FX
     * queue, while every other event is delivered in full and in order.
     */
    private void onProgressReceived(CopyProgressEvent e) {
        // Coalesce row progress events so only the latest one is applied on the FX thread
        if (e.getType() == CopyProgressEvent.EventType.TABLE_PROGRESS) {
            // getAndSet returns null only when no task is queued, so only the first event of a
            // burst schedules one. Example: events at 1,000, 2,000 and 3,000 rows arrive before
            // the FX thread runs; one task runs and applies only the 3,000-row event.
            if (pendingTableProgress.getAndSet(e) == null) {
                int queuedAt = nonProgressEvents.get();
                Platform.runLater(() -> {
                    // A non-progress event since this task was queued cleared its value; what the
                    // slot holds now belongs to a task queued after that event, so this one stops.
                    if (nonProgressEvents.get() != queuedAt) {
                        return;
                    }
                    // Taking the value and clearing it in one step means the next progress event
                    // sees null and queues a fresh task.
                    CopyProgressEvent latest = pendingTableProgress.getAndSet(null);
                    if (latest != null) {
                        applyProgressEvent(latest);
                    }
                });
            }
        } else {
            // A row update still waiting is dropped so that it cannot be applied after this event.
            // The dropped event's queued task then sees the count change and does nothing.
            nonProgressEvents.incrementAndGet();
            pendingTableProgress.set(null);
            Platform.runLater(() -> applyProgressEvent(e));
        }
    }

    /**
     * Runs on the FX thread and applies one event in a fixed order. It updates the log, the
     * active-item label, the overall bar, the table bar by event type and the row total. Last, on
     * COMPLETED or FAILED, it restores the buttons and reports the result.
     */
    private void applyProgressEvent(CopyProgressEvent e) {
        // A new table resets the throttle baseline to zero rows and the current time. Progress on
        // that table is then measured from its own start.
        if (e.getType() == CopyProgressEvent.EventType.TABLE_STARTED) {
            lastProgressLogTable = e.getCurrentTable();
            lastProgressLogTimeMs = System.currentTimeMillis();
            lastProgressLogRows = 0L;
        }

        // Add log message (with throttling for progress events)
        if (e.getMessage() != null) {
            if (e.getType() == CopyProgressEvent.EventType.TABLE_PROGRESS) {
                long now = System.currentTimeMillis();
                long copiedRows = e.getCurrentTableCopiedRows();
                // Any one of the three conditions logs the message and moves the baseline up to
                // this event. A change of table name always logs, even within the time window.
                if (!Objects.equals(lastProgressLogTable, e.getCurrentTable())
                        || now - lastProgressLogTimeMs >= PROGRESS_LOG_INTERVAL_MS
                        || copiedRows - lastProgressLogRows >= PROGRESS_LOG_ROW_STEP) {
                    lastProgressLogTable = e.getCurrentTable();
                    lastProgressLogTimeMs = now;
                    lastProgressLogRows = copiedRows;
                    logMessage(e.getMessage());
                }
            } else {
                logMessage(e.getMessage());
            }
        }

        // Update active item status
        if (e.getCurrentAction() != null) {
            currentTableLabel.setText(e.getCurrentAction());
        } else if (e.getCurrentTable() != null) {
            currentTableLabel.setText(e.getCurrentTable() + " (" + e.getCurrentTableIndex() + "/" + e.getTotalTables() + ")");
        }

        // Update Overall Progress Bar
        if (e.getOverallProgress() >= 0.0) {
            double overallP = Math.min(1.0, e.getOverallProgress());
            overallProgressBar.setProgress(overallP);
            overallProgressLabel.setText(String.format("%.1f%%", overallP * 100));
        } else if (e.getTotalTables() > 0) {
            double overallP = (double) e.getCurrentTableIndex() / e.getTotalTables();
            overallProgressBar.setProgress(overallP);
            overallProgressLabel.setText(String.format("%.1f%% (%d / %d tables)",
                    overallP * 100, e.getCurrentTableIndex(), e.getTotalTables()));
        }

        // Update Table Progress Bar
        if (e.getType() == CopyProgressEvent.EventType.TABLE_COUNTING) {
            tableTitle.textProperty().unbind();
            tableTitle.setText("Counting " + e.getCurrentTable() + " ....");
            // In JavaFX a negative progress value makes the bar show an animated, indeterminate
            // state.
            tableProgressBar.setProgress(-1.0); // Indeterminate/loading state
            tableProgressLabel.setText("Counting...");
        } else if (e.getType() == CopyProgressEvent.EventType.TABLE_COUNTED) {
            tableTitle.textProperty().unbind();
            tableTitle.setText("Counted " + e.getCurrentTable());
            tableProgressBar.setProgress(1.0);
            // The engine's message is shown when it sends one. Otherwise the count is formatted
            // with grouping, for example "12,345 rows".
            tableProgressLabel.setText(e.getMessage() != null ? e.getMessage() : String.format("%,d rows", e.getCurrentTableTotalRows()));
        } else if (e.getType() == CopyProgressEvent.EventType.TABLE_STARTED ||
                e.getType() == CopyProgressEvent.EventType.TABLE_PROGRESS ||
                e.getType() == CopyProgressEvent.EventType.TABLE_COMPLETED) {

            tableTitle.textProperty().unbind();
            String tName = e.getCurrentTable() != null ? e.getCurrentTable() : "";
            tableTitle.setText("Copying Data: " + tName + " ....");

            // With a known total the bar shows the ratio, for example 25,000 of 100,000 gives
            // 25.0%. The bar is capped at 1.0, but the label prints the raw ratio.
            if (e.getCurrentTableTotalRows() > 0) {
                double tableP = (double) e.getCurrentTableCopiedRows() / e.getCurrentTableTotalRows();
                tableProgressBar.setProgress(Math.min(1.0, tableP));
                tableProgressLabel.setText(String.format("%,d / %,d rows (%.1f%%)",
                        e.getCurrentTableCopiedRows(), e.getCurrentTableTotalRows(), tableP * 100));
            } else if (e.getCurrentTableCopiedRows() > 0) {
                tableProgressBar.setProgress(-1.0);
                tableProgressLabel.setText(String.format("%,d rows", e.getCurrentTableCopiedRows()));
            } else {
                tableProgressBar.setProgress(0.0);
                tableProgressLabel.setText("0 rows");
            }
        } else if (e.getType() == CopyProgressEvent.EventType.SCHEMA_STEP) {
            tableTitle.textProperty().unbind();
            String tName = e.getCurrentTable() != null ? e.getCurrentTable() : "";
            if (!tName.isEmpty()) {
                tableTitle.setText("Creating Table Structure: " + tName + " ....");
            } else {
                tableTitle.setText(I18n.get("dash.progress.table_ddl"));
            }
            if (e.getTotalTables() > 0) {
                double p = (double) e.getCurrentTableIndex() / e.getTotalTables();
                tableProgressBar.setProgress(Math.min(1.0, p));
                tableProgressLabel.setText(String.format("%d / %d tables (%.1f%%)", e.getCurrentTableIndex(), e.getTotalTables(), p * 100));
            } else {
                tableProgressBar.setProgress(-1.0); // Indeterminate when the total is unknown
                tableProgressLabel.setText(e.getCurrentTableIndex() + " tables");
            }
        } else if (e.getType() == CopyProgressEvent.EventType.OBJECTS_STEP) {
            tableTitle.textProperty().unbind();
            String objName = e.getCurrentTable() != null ? e.getCurrentTable() : "";
            // The action is lowercased and matched by substring, and the first match wins. An
            // action containing both "view" and "index" gets the view title, and "procedure" or
            // "function" maps to the routine title.
            String action = e.getCurrentAction() != null ? e.getCurrentAction().toLowerCase() : "";
            
            // Set title specific to object type and action
            if (action.contains("view")) {
                tableTitle.setText(!objName.isEmpty() ? "Creating View: " + objName + " ...." : I18n.get("dash.progress.views"));
            } else if (action.contains("sequence")) {
                tableTitle.setText(!objName.isEmpty() ? "Creating Sequence: " + objName + " ...." : I18n.get("dash.progress.sequences"));
            } else if (action.contains("trigger")) {
                tableTitle.setText(!objName.isEmpty() ? "Creating Trigger: " + objName + " ...." : I18n.get("dash.progress.triggers"));
            } else if (action.contains("routine") || action.contains("procedure") || action.contains("function")) {
                tableTitle.setText(!objName.isEmpty() ? "Creating Routine: " + objName + " ...." : I18n.get("dash.progress.routines"));
            } else if (action.contains("index")) {
                tableTitle.setText(!objName.isEmpty() ? "Creating Indexes: " + objName + " ...." : "Creating Indexes ....");
            } else {
                tableTitle.setText(!objName.isEmpty() ? "Creating Object: " + objName + " ...." : I18n.get("dash.progress.objects"));
            }
            // Same shape as the structure step, but the label shows a plain count with no unit,
            // because the objects can be of any kind.
            if (e.getTotalTables() > 0) {
                double p = (double) e.getCurrentTableIndex() / e.getTotalTables();
                tableProgressBar.setProgress(Math.min(1.0, p));
                tableProgressLabel.setText(String.format("%d / %d (%.1f%%)", e.getCurrentTableIndex(), e.getTotalTables(), p * 100));
            } else {
                tableProgressBar.setProgress(-1.0);
                tableProgressLabel.setText(String.valueOf(e.getCurrentTableIndex()));
            }
        }

        // Update Stats
        totalRowsCounterLabel.setText(String.format("%,d", e.getOverallCopiedRows()));

        // Handle Completion or Failure
        if (e.getType() == CopyProgressEvent.EventType.COMPLETED || e.getType() == CopyProgressEvent.EventType.FAILED) {
            // Back to idle, whether the run finished or failed. This is also where a cancelled run
            // ends up, once the engine reports its final event.
            startBtn.setDisable(false);
            pauseBtn.setDisable(true);
            resumeBtn.setDisable(true);
            cancelBtn.setDisable(true);

            // With a callback registered, the result goes into a summary object. Without one, a
            // plain alert is shown instead.
            if (onExecutionFinished != null) {
                ExecutionSummaryData summary = new ExecutionSummaryData();
                // Counts as a success only when the engine completed and the event lists no failed
                // objects. A COMPLETED event that lists failures is reported as unsuccessful.
                summary.success = e.getType() == CopyProgressEvent.EventType.COMPLETED && (e.getFailedObjects() == null || e.getFailedObjects().isEmpty());
                summary.totalRows = e.getOverallCopiedRows();
                summary.processedTables = e.getCurrentTableIndex();
                summary.totalTables = e.getTotalTables();
                // Duration uses the engine's elapsed time when that is positive, otherwise the
                // wall clock since startTime, otherwise zero.
                long engineElapsedMs = currentEngine != null ? currentEngine.getElapsedMillis() : 0L;
                if (engineElapsedMs > 0L) {
                    summary.duration = Duration.ofMillis(engineElapsedMs);
                } else if (startTime != null) {
                    summary.duration = Duration.between(startTime, Instant.now());
                } else {
                    summary.duration = Duration.ZERO;
                }
                summary.message = e.getMessage();
                summary.fullLog = ConsoleLogger.getHistory();
                // The engine's failure list is used when it is non-empty. Otherwise the event's
                // list is used, and failing that an empty list, so the field is never null.
                summary.failedObjects = currentEngine != null && !currentEngine.getFailedObjects().isEmpty() ? currentEngine.getFailedObjects() : (e.getFailedObjects() != null ? e.getFailedObjects() : java.util.List.of());
                summary.rerunProfileFile = currentEngine != null ? currentEngine.getAutoSavedRerunProfileFile() : null;
                summary.errorReportFile = currentEngine != null ? currentEngine.getAutoSavedErrorReportFile() : null;
                // Taken fresh from the supplier at finish time, not from the snapshot given to the
                // engine at start.
                summary.originProfile = currentProfileSupplier != null ? currentProfileSupplier.get() : null;

                onExecutionFinished.accept(summary);
            } else {
                // Fallback report: a completed run gets the success styling and header, a failed
                // run gets the error header, and the engine's message becomes the alert body.
                Alert.AlertType alertType = e.getType() == CopyProgressEvent.EventType.COMPLETED ?
                        Alert.AlertType.INFORMATION : Alert.AlertType.ERROR;
                Alert summaryAlert = new Alert(alertType, e.getMessage());
                summaryAlert.setTitle(I18n.get("dash.summary.title"));
                summaryAlert.setHeaderText(
                        e.getType() == CopyProgressEvent.EventType.COMPLETED ?
                                I18n.get("dash.summary.success") : I18n.get("dash.summary.error")
                );
                if (e.getType() == CopyProgressEvent.EventType.COMPLETED) {
                    DialogHelper.styleSuccessAlert(summaryAlert);
                } else {
                    DialogHelper.styleAlert(summaryAlert);
                }
                summaryAlert.show();
            }
        }
    }

    /**
     * Data holder for post-execution summary view.
     */
    public static class ExecutionSummaryData {
        /**
         * True only for a COMPLETED event with no failed objects listed on the event.
         */
        public boolean success;
        public long totalRows;
        /**
         * The current-table index from the final event, used as the number of tables processed.
         */
        public int processedTables;
        public int totalTables;
        public Duration duration;
        public String message;
        /**
         * The whole ConsoleLogger history when the run ended, including every line logMessage
         * wrote during the run.
         */
        public String fullLog;
        /**
         * Never null when filled by applyProgressEvent: it falls back to an empty list.
         */
        public java.util.List<com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry> failedObjects;
        /**
         * Either file comes from the engine and is null when no engine exists.
         */
        public java.io.File rerunProfileFile;
        public java.io.File errorReportFile;
        public com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig originProfile;
    }

    /**
     * Either supplier may be null, and then its value is skipped. The profile supplier is called
     * at start and again at finish, and the file supplier only at start.
     */
    public void setProfileSuppliers(Supplier<FullProfileConfig> profileSupplier, Supplier<File> fileSupplier) {
        this.currentProfileSupplier = profileSupplier;
        this.currentProfileFileSupplier = fileSupplier;
    }

    /**
     * When no callback is set, the end of a run shows an alert instead of producing a summary.
     */
    public void setOnExecutionFinished(Consumer<ExecutionSummaryData> callback) {
        this.onExecutionFinished = callback;
    }

    /**
     * Programmatically triggers the copy process start.
     */
    public void triggerStartCopy() {
        // Goes through the same validation as the Start button, so it can also end with a warning
        // alert and nothing started.
        startCopyProcess();
    }

    /**
     * Resets the dashboard back to a fresh, ready-to-start state.
     * Clears progress bars, trackers and statuses.
     */
    public void resetDashboard() {
        // Resets only the UI and the tracking state. It does not cancel or release currentEngine,
        // so a running copy keeps going and its events will still update the panel.
        logger.info("[ACTION] Dashboard reset to initial state");
        
        // 1. Reset internal timing and queues
        startTime = null;
        // Clears the merged-event slot and the log throttle, the same state that a new start
        // resets.
        pendingTableProgress.set(null);
        lastProgressLogTable = null;
        lastProgressLogTimeMs = 0L;
        lastProgressLogRows = 0L;
        
        // 2. Reset UI buttons states
        startBtn.setDisable(false);
        pauseBtn.setDisable(true);
        resumeBtn.setDisable(true);
        cancelBtn.setDisable(true);
        
        // 3. Reset progress counters & labels
        totalRowsCounterLabel.setText("0");
        overallProgressBar.setProgress(0);
        overallProgressLabel.setText("0% (0 / 0)");
        tableProgressBar.setProgress(0);
        tableProgressLabel.setText("0");
        
        // 4. Reset the active table/status texts to i18n ready states
        tableTitle.textProperty().unbind();
        // Events may have replaced the title with plain text, so it is unbound and then bound to
        // its I18n key again.
        I18n.bind(tableTitle, "dash.table.progress");
        // Brings the active-item label back to the localized not-started text, which
        // startCopyProcess had unbound.
        setStatus(currentTableLabel, "dash.status.not_started");
        
        // 5. Recalculate config summary
        refreshConfigurationSummary();
    }

    /**
     * Unbinds first so that a label holding an earlier binding or set text can be bound again. The
     * args go to I18n's binding for placeholders.
     */
    private void setStatus(Label label, String key, Object... args) {
        label.textProperty().unbind();
        label.textProperty().bind(I18n.createStringBinding(key, args));
    }

    /**
     * Writes every message to both loggers. The ConsoleLogger copy becomes the fullLog of the
     * finish summary.
     */
    private void logMessage(String msg) {
        logger.info("[EXECUTION] {}", msg);
        ConsoleLogger.info("[Copy] " + msg);
    }

    /**
     * A null callback leaves the help button doing nothing.
     */
    public void setOnHelpRequested(Runnable r) {
        this.onHelpRequested = r;
    }
}
