/*
 * Builds a JavaFX panel where the user picks which source-schema tables, views, sequences,
 * triggers and routines a copy job should include, next to the copy-scope checkboxes hosted by the
 * strategy card. Each object category keeps a backing observable list, wrapped by a filtered list
 * and then a sorted list that feeds its table; search text, exclude patterns, a type combo and an
 * all/selected/unselected mode drive the filter predicates. Fetch actions hand the work to the
 * discovery service, and its callbacks are queued onto the FX thread with Platform.runLater before
 * they touch the lists. Settings loaded through applySettings are kept as name sets and applied to
 * rows as they arrive, and the getters report the final selection to callers. Selecting a row asks
 * the DDL inspector to show that object's source in the right-hand pane.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.ui.schema.SchemaDdlInspectorPane;
import com.valbetia.dbtools.datasyphon.ui.schema.SchemaDiscoveryService;
import com.valbetia.dbtools.datasyphon.ui.schema.SchemaStrategyScopeCard;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;
import com.valbetia.dbtools.datasyphon.ui.util.PlSqlSyntaxHighlighter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends VBox so that the strategy card, the unified header row and the tab pane stack top to
 * bottom in the order the constructor adds them.
 */
public class SchemaSelectionView extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(SchemaSelectionView.class);

    /**
     * Thin subclass that exposes the schema package's table row model under this view's name; the
     * constructor only forwards the metadata, so all selection state lives in the superclass.
     */
    public static class TableRowItem extends com.valbetia.dbtools.datasyphon.ui.schema.TableRowItem {
        public TableRowItem(TableMetadata metadata) { super(metadata); }
    }

    /**
     * Same pattern as TableRowItem, for the views, sequences, triggers and routines tabs; name and
     * type are passed straight to the superclass.
     */
    public static class SimpleObjectItem extends com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem {
        public SimpleObjectItem(String name, String type) { super(name, type); }
    }

    // Filter selection modes
    public enum SelectionFilterMode { ALL, SELECTED, UNSELECTED }
    /**
     * Current mode of the Tables tab's segmented filter. It is read inside the predicate built by
     * updateTableFilter, so changing it has no visible effect until that method runs again.
     */
    private SelectionFilterMode tableFilterMode = SelectionFilterMode.ALL;

    // Flag to batch selection updates without recalculating counter on every item
    private boolean updatingSelectionBatch = false;

    /**
     * The extractor makes the list report an update change whenever any row's selectedProperty
     * flips. That event drives the counter listener added in the constructor and lets the filtered
     * list re-test rows under the SELECTED and UNSELECTED modes.
     */
    private final ObservableList<TableRowItem> tableItems = FXCollections.observableArrayList(item -> new Observable[]{item.selectedProperty()});
    /**
     * Starts with an always-true predicate so every fetched table is visible until a search,
     * exclude pattern or selection mode is applied. The other four category lists below follow the
     * same layout.
     */
    private final FilteredList<TableRowItem> filteredTables = new FilteredList<>(tableItems, p -> true);
    private final ObservableList<SimpleObjectItem> viewItems = FXCollections.observableArrayList(item -> new Observable[]{item.selectedProperty()});
    private final FilteredList<SimpleObjectItem> filteredViews = new FilteredList<>(viewItems, p -> true);
    private final ObservableList<SimpleObjectItem> sequenceItems = FXCollections.observableArrayList(item -> new Observable[]{item.selectedProperty()});
    private final FilteredList<SimpleObjectItem> filteredSequences = new FilteredList<>(sequenceItems, p -> true);
    private final ObservableList<SimpleObjectItem> triggerItems = FXCollections.observableArrayList(item -> new Observable[]{item.selectedProperty()});
    private final FilteredList<SimpleObjectItem> filteredTriggers = new FilteredList<>(triggerItems, p -> true);
    private final ObservableList<SimpleObjectItem> routineItems = FXCollections.observableArrayList(item -> new Observable[]{item.selectedProperty()});
    private final FilteredList<SimpleObjectItem> filteredRoutines = new FilteredList<>(routineItems, p -> true);

    /**
     * Set once a category has been fetched. The getSelected* methods read these flags to decide
     * whether to answer from the live rows or from the profile name sets; fetchAll resets all of
     * them before it refetches.
     */
    private boolean tablesFetched = false;
    private boolean viewsFetched = false;
    private boolean sequencesFetched = false;
    private boolean triggersFetched = false;
    private boolean routinesFetched = false;

    /**
     * Names remembered from the last applySettings call. Incoming rows consult these sets to pick
     * their initial checkbox state, and names are matched case-insensitively in
     * isTableSelectedInProfile and isObjectSelectedInProfile.
     */
    private final java.util.Set<String> profileSelectedTables = new java.util.HashSet<>();
    private final java.util.Set<String> profileSelectedViews = new java.util.HashSet<>();
    private final java.util.Set<String> profileSelectedSequences = new java.util.HashSet<>();
    private final java.util.Set<String> profileSelectedTriggers = new java.util.HashSet<>();
    private final java.util.Set<String> profileSelectedRoutines = new java.util.HashSet<>();
    /**
     * True only when applySettings received at least one non-empty name list. While false, every
     * fetched row starts selected and the unfetched getters return null.
     */
    private boolean hasProfileSelections = false;

    /**
     * Owns the scope checkboxes, conflict mode and VARCHAR semantics controls; this view keeps
     * references to the checkboxes and delegates the other getters and setters to the card.
     */
    private final SchemaStrategyScopeCard strategyScopeCard = new SchemaStrategyScopeCard();

    /**
     * Runs the schema queries asynchronously and reports back through the callbacks passed in by
     * fetchAll, fetchTables and fetchSingleCategory; cancelActiveFetch stops whatever it is
     * running.
     */
    private final SchemaDiscoveryService discoveryService = new SchemaDiscoveryService();

    /**
     * Loads, caches, formats and renders DDL for the selected object. It is built in the
     * constructor with suppliers, so it reads the source config, VARCHAR semantics and table list
     * at call time rather than when the view is created.
     */
    private SchemaDdlInspectorPane ddlInspector;
    /**
     * These six fields are the card's own CheckBox instances, fetched in the constructor, so
     * listeners added here react to clicks made on the card.
     */
    private final CheckBox copyStructureCheck;
    private final CheckBox copyDataCheck;
    private final CheckBox copyViewsCheck;
    private final CheckBox copySequencesCheck;
    private final CheckBox copyTriggersCheck;
    private final CheckBox copyRoutinesCheck;

    /**
     * Right-hand detail pane of the Tables tab. It is kept as a field because a VARCHAR semantics
     * change and metadata refreshes must redraw it from outside the builder that created it.
     */
    private final StackPane tableDetailContainer = new StackPane();

    private final Button fetchAllBtn = new Button();
    /**
     * Text is rebuilt by updateGlobalCounters across all five categories.
     */
    private final Label globalSummaryBadge = new Label("Total Objects: 0");
    /**
     * Optional callback for the help button; the button does nothing while it is null.
     */
    private Runnable onHelpRequested;

    /**
     * Shared by the five header toggles so that only one can be pressed at a time; the listener in
     * createUnifiedTabHeaderRow also stops the pressed one from being released.
     */
    private final ToggleGroup tabToggleGroup = new ToggleGroup();
    private final ToggleButton tablesTabBtn = new ToggleButton();
    private final ToggleButton viewsTabBtn = new ToggleButton();
    private final ToggleButton sequencesTabBtn = new ToggleButton();
    private final ToggleButton triggersTabBtn = new ToggleButton();
    private final ToggleButton routinesTabBtn = new ToggleButton();

    private final TableView<TableRowItem> tableView = new TableView<>();
    private final TableView<SimpleObjectItem> viewsTable = new TableView<>();
    private final TableView<SimpleObjectItem> sequencesTable = new TableView<>();
    private final TableView<SimpleObjectItem> triggersTable = new TableView<>();
    private final TableView<SimpleObjectItem> routinesTable = new TableView<>();

    private final TabPane tabPane = new TabPane();
    private Tab tablesTab;
    private Tab viewsTab;
    private Tab sequencesTab;
    private Tab triggersTab;
    private Tab routinesTab;

    // Table tab widgets
    private final TextField searchTableField = new TextField();
    /**
     * The exclude patterns in this field are applied twice: to the visible table list through
     * updateTableFilter, and to the discovery service, which receives the trimmed text at fetch
     * time.
     */
    private final TextField excludeField = new TextField("");
    private final Label selectedTableCountLabel = new Label("Selected: 0 / 0");
    private final Label tableCountLabel = new Label("0 tables found");

    // Views tab widgets
    private final TextField searchViewField = new TextField();
    private final Label viewsCountLabel = new Label("Selected: 0 / 0");

    // Sequences tab widgets
    private final TextField searchSeqField = new TextField();
    private final Label seqsCountLabel = new Label("Selected: 0 / 0");

    // Triggers tab widgets
    private final TextField searchTrigField = new TextField();
    private final Label trigsCountLabel = new Label("Selected: 0 / 0");

    // Routines tab widgets
    private final TextField searchRoutField = new TextField();
    private final Label routsCountLabel = new Label("Selected: 0 / 0");

    private ConnectionView connectionView;
    private ProgressController progressController;

    /**
     * Lets the host show a modal progress display during fetches. The onCancel runnable passed to
     * show is always cancelActiveFetch, and every fetch path calls hide on both success and error.
     */
    public interface ProgressController {
        void show(String title, String detail, String initialMessage, Runnable onCancel);
        void updateMessage(String message);
        /**
         * Implementations that cannot draw a bar may skip this override; the default discards
         * current and total and forwards only the message text.
         */
        default void updateProgress(int current, int total, String message) {
            updateMessage(message);
        }
        void hide();
    }

    public void setProgressController(ProgressController progressController) {
        this.progressController = progressController;
    }

    /**
     * Used as the cancel handler of every progress dialog shown here. It only asks the discovery
     * service to stop and logs a warning; the progress display is not hidden by this method.
     */
    public void cancelActiveFetch() {
        discoveryService.cancelActiveFetch();
        ConsoleLogger.warn("Schema extraction cancelled by user");
    }

    /**
     * Construction order matters: the checkbox fields must be read from the card before
     * setupScopeCheckboxSync attaches listeners, and createTabPane must assign the tab fields
     * before any scope listener can disable them.
     */
    public SchemaSelectionView(ConnectionView connectionView) {
        this.copyStructureCheck = strategyScopeCard.getCopyStructureCheck();
        this.copyDataCheck = strategyScopeCard.getCopyDataCheck();
        this.copyViewsCheck = strategyScopeCard.getCopyViewsCheck();
        this.copySequencesCheck = strategyScopeCard.getCopySequencesCheck();
        this.copyTriggersCheck = strategyScopeCard.getCopyTriggersCheck();
        this.copyRoutinesCheck = strategyScopeCard.getCopyRoutinesCheck();
        
        this.connectionView = connectionView;
        // The third supplier hands the inspector a fresh ArrayList copy of the table rows on each
        // call, so changes to tableItems after that call are not seen by the copy.
        this.ddlInspector = new SchemaDdlInspectorPane(
                () -> this.connectionView != null ? this.connectionView.getSourceConfig() : null,
                this::getVarcharSemantics,
                () -> new ArrayList<>(tableItems));
        setSpacing(10);
        setPadding(new Insets(12));

        // Wire the VARCHAR semantics dropdown to realtime DDL preview updates
        strategyScopeCard.setOnVarcharSemanticsChanged(this::refreshCurrentTableDdlPreview);

        // Listen to source database type changes
        if (connectionView != null) {
            // Keeps the strategy card's database-dependent options in step with the connection
            // view's type selector; the direct call on the next line covers the type already
            // chosen before the listener existed.
            connectionView.selectedDatabaseTypeProperty().addListener((obs, oldV, newV) -> strategyScopeCard.updateDatabaseType(newV));
            strategyScopeCard.updateDatabaseType(connectionView.getSelectedDatabaseType());
        }

        // --- 1. Build TabPane for resource lists ---
        createTabPane();
        // Lets the tab pane take all vertical space left after the card and the header row.
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        // --- 2. Unified Tab Header Row: Fetch All | Segmented Tab Selector | Help Icon ---
        HBox unifiedTabHeaderRow = createUnifiedTabHeaderRow();

        // --- 3. Setup Listeners ---
        setupScopeCheckboxSync();
        // Recounts on every add, remove and selection update of tableItems. Bulk table actions
        // raise updatingSelectionBatch to skip this listener while they loop and then recount once
        // in their finally block.
        tableItems.addListener((ListChangeListener<Object>) c -> {
            if (!updatingSelectionBatch) {
                updateTableCounters();
                updateGlobalCounters();
            }
        });

        // --- 4. Assemble ---
        getChildren().addAll(
                strategyScopeCard,
                unifiedTabHeaderRow,
                tabPane);
    }

    // Unified Tab Header Row builder
    private HBox createUnifiedTabHeaderRow() {
        // Lays out, left to right: the fetch-all button, a separator, the five segmented tab
        // toggles, a growing spacer, the global summary badge and the help button.
        HBox bar = new HBox(12);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(2, 0, 4, 0));

        // Configure Fetch All shortcut button
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(fetchAllBtn, "schema.fetch_all.btn");
        fetchAllBtn.setGraphic(new FontIcon(Feather.DOWNLOAD_CLOUD));
        fetchAllBtn.getStyleClass().setAll("button", "btn-fetch-orange");
        // Fetch All replaces the contents of every category, not only the tab that is showing.
        fetchAllBtn.setOnAction(e -> fetchAll());
        
        Separator fetchSep = new Separator(Orientation.VERTICAL);
        fetchSep.setStyle("-fx-padding: 0 4px;");

        // Build ToggleButtons segmented tab selector
        HBox tabBox = new HBox();
        tabBox.setAlignment(Pos.CENTER_LEFT);
        
        // The last argument is the tab index each toggle selects. It must match the order in which
        // createTabPane adds the tabs, because the index listener below maps indexes back to
        // toggles in the same order.
        setupTabButton(tablesTabBtn, "schema.tab.tables", Feather.GRID, "left-pill", 0);
        setupTabButton(viewsTabBtn, "schema.tab.views", Feather.EYE, "center-pill", 1);
        setupTabButton(sequencesTabBtn, "schema.tab.sequences", Feather.HASH, "center-pill", 2);
        setupTabButton(triggersTabBtn, "schema.tab.triggers", Feather.ZAP, "center-pill", 3);
        setupTabButton(routinesTabBtn, "schema.tab.routines", Feather.CPU, "right-pill", 4);
        
        // Ensure Tables is default selected
        tablesTabBtn.setSelected(true);
        
        // The toggles replace the tab headers, which the "no-header-tabs" style class applied in
        // createTabPane is meant to hide.
        tabBox.getChildren().addAll(tablesTabBtn, viewsTabBtn, sequencesTabBtn, triggersTabBtn, routinesTabBtn);

        // Keep one tab toggle selected at all times
        tabToggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            // Clicking the pressed toggle would leave the group empty; re-selecting the old toggle
            // keeps a tab button pressed at all times, so the header always shows where the user
            // is.
            if (newVal == null && oldVal != null) {
                oldVal.setSelected(true);
            }
        });

        // Sync the toggles with the active tab index
        tabPane.getSelectionModel().selectedIndexProperty().addListener((obs, oldIdx, newIdx) -> {
            // Reflects tab changes made outside the toggles back onto the header, so the pressed
            // toggle follows the tab pane. Indexes outside 0 to 4 are ignored.
            int idx = newIdx.intValue();
            if (idx == 0) tablesTabBtn.setSelected(true);
            else if (idx == 1) viewsTabBtn.setSelected(true);
            else if (idx == 2) sequencesTabBtn.setSelected(true);
            else if (idx == 3) triggersTabBtn.setSelected(true);
            else if (idx == 4) routinesTabBtn.setSelected(true);
        });

        // Spacer
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Help Icon button on the right
        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined", "small");
        helpBtn.setStyle("-fx-padding: 4px 8px;");
        helpBtn.setTooltip(new Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) onHelpRequested.run();
        });

        // The spacer's ALWAYS horizontal grow pushes the badge and help button to the right edge.
        bar.getChildren().addAll(fetchAllBtn, fetchSep, tabBox, spacer, globalSummaryBadge, helpBtn);
        return bar;
    }

    /**
     * Joins the shared toggle group, binds the localized label and sets a 14-pixel icon. Clicking
     * the button selects the tab at tabIndex, and the tab pane's index listener then keeps the
     * toggle in step.
     */
    private void setupTabButton(ToggleButton btn, String i18nKey, Feather icon, String pillStyle, int tabIndex) {
        btn.setToggleGroup(tabToggleGroup);
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(btn, i18nKey);
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(14);
        btn.setGraphic(fontIcon);
        btn.getStyleClass().addAll(pillStyle);
        // Selecting an index on a disabled tab is not blocked here; the scope listeners disable
        // both the tab and its button so the click cannot happen.
        btn.setOnAction(e -> tabPane.getSelectionModel().select(tabIndex));
    }

    /**
     * Creates the five tabs in a fixed order (tables, views, sequences, triggers, routines). Other
     * code relies on that order through the toggle indexes, and each tab's content builder also
     * wires that category's table and filters.
     */
    private void createTabPane() {
        tabPane.getStyleClass().addAll("compact-tabs", "no-header-tabs");

        // Tables Tab
        tablesTab = new Tab();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(tablesTab, "schema.tab.tables");
        tablesTab.setClosable(false);
        tablesTab.setGraphic(new FontIcon(Feather.GRID));
        tablesTab.setContent(createTablesTabContent());

        // Views Tab
        viewsTab = new Tab();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(viewsTab, "schema.tab.views");
        viewsTab.setClosable(false);
        viewsTab.setGraphic(new FontIcon(Feather.EYE));
        viewsTab.setContent(createViewsTabContent());

        // Sequences Tab
        sequencesTab = new Tab();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(sequencesTab, "schema.tab.sequences");
        sequencesTab.setClosable(false);
        sequencesTab.setGraphic(new FontIcon(Feather.HASH));
        sequencesTab.setContent(createSequencesTabContent());

        // Triggers Tab
        triggersTab = new Tab();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(triggersTab, "schema.tab.triggers");
        triggersTab.setClosable(false);
        triggersTab.setGraphic(new FontIcon(Feather.ZAP));
        triggersTab.setContent(createTriggersTabContent());

        // Routines Tab
        routinesTab = new Tab();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(routinesTab, "schema.tab.routines");
        routinesTab.setClosable(false);
        routinesTab.setGraphic(new FontIcon(Feather.CPU));
        routinesTab.setContent(createRoutinesTabContent());

        // The tabs are marked not closable because other methods keep references to their tables
        // and lists for the lifetime of the view.
        tabPane.getTabs().addAll(tablesTab, viewsTab, sequencesTab, triggersTab, routinesTab);
    }

    /**
     * Copy Structure and Copy Data only log; the other four also disable their tab and header
     * toggle when turned off and clear every selection in that category, so unchecked categories
     * never count toward the global total.
     */
    private void setupScopeCheckboxSync() {
        // The global badge is recounted here, although its numbers come only from row selections.
        copyStructureCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Structure: {}", newV);
            updateGlobalCounters();
        });

        // Only logs; the data flag is read later through isCopyData.
        copyDataCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Data: {}", newV);
        });

        copyViewsCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Views: {}", newV);
            // Disable the Views tab if parent scope is off
            viewsTab.setDisable(!newV);
            // Re-enabling the scope leaves the views unselected; earlier selections are not
            // restored.
            viewsTabBtn.setDisable(!newV);
            if (!newV) {
                // Clears the whole list rather than only the visible rows, so rows hidden by the
                // search are deselected as well.
                setSelectAllSimple(viewItems, false, viewsCountLabel);
            }
            updateGlobalCounters();
        });

        copySequencesCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Sequences: {}", newV);
            sequencesTab.setDisable(!newV);
            sequencesTabBtn.setDisable(!newV);
            if (!newV) {
                setSelectAllSimple(sequenceItems, false, seqsCountLabel);
            }
            updateGlobalCounters();
        });

        copyTriggersCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Triggers: {}", newV);
            triggersTab.setDisable(!newV);
            triggersTabBtn.setDisable(!newV);
            if (!newV) {
                setSelectAllSimple(triggerItems, false, trigsCountLabel);
            }
            updateGlobalCounters();
        });

        copyRoutinesCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Routines: {}", newV);
            routinesTab.setDisable(!newV);
            routinesTabBtn.setDisable(!newV);
            if (!newV) {
                setSelectAllSimple(routineItems, false, routsCountLabel);
            }
            updateGlobalCounters();
        });
    }

    /**
     * Builds the Tables tab as a split pane: the left side holds the action row, filter row and
     * table, the right side holds the DDL detail pane. Row selection in the table drives the DDL
     * load.
     */
    private Node createTablesTabContent() {
        VBox box = new VBox(8);
        box.setPadding(new Insets(8, 0, 0, 0));

        // 1. Action row: Fetch | Select All | Unselect All | Invert | counters
        HBox actionRow = new HBox(8);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        Button fetchBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(fetchBtn, "schema.fetch.btn");
        fetchBtn.setGraphic(new FontIcon(Feather.REFRESH_CW));
        fetchBtn.getStyleClass().addAll("button-outlined");
        fetchBtn.setOnAction(e -> fetchTables());

        Button selectAllBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(selectAllBtn, "schema.select_all.btn");
        selectAllBtn.setGraphic(new FontIcon(Feather.CHECK_SQUARE));
        selectAllBtn.getStyleClass().add("button-outlined");
        selectAllBtn.setOnAction(e -> setSelectAllTables(true));

        Button unselectAllBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(unselectAllBtn, "schema.unselect_all.btn");
        unselectAllBtn.setGraphic(new FontIcon(Feather.SQUARE));
        unselectAllBtn.getStyleClass().add("button-outlined");
        unselectAllBtn.setOnAction(e -> setSelectAllTables(false));

        Button invertBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(invertBtn, "schema.invert.btn");
        invertBtn.setGraphic(new FontIcon(Feather.REFRESH_CCW));
        invertBtn.getStyleClass().add("button-outlined");
        invertBtn.setOnAction(e -> invertTableSelection());

        Region actionSpacer = new Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);

        // Re-style labels: non-bold, muted, secondary badge
        selectedTableCountLabel.getStyleClass().addAll("technical-badge", "text-muted");
        // The inline style adds a subtle background and border on top of the badge classes; the
        // same inline style is reused on the other count labels.
        selectedTableCountLabel.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        tableCountLabel.getStyleClass().addAll("technical-badge", "text-muted");
        tableCountLabel.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");

        actionRow.getChildren().addAll(
                fetchBtn,
                selectAllBtn,
                unselectAllBtn,
                invertBtn,
                actionSpacer,
                selectedTableCountLabel,
                tableCountLabel
        );

        // 2. Filter row: Search text field + Exclude field on the right
        HBox filterRow = new HBox(12);
        filterRow.setAlignment(Pos.CENTER_LEFT);

        // Search section
        HBox searchBox = new HBox(6);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(searchBox, Priority.ALWAYS);

        FontIcon searchIcon = new FontIcon(Feather.SEARCH);
        searchIcon.getStyleClass().add("text-muted");
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bindPrompt(searchTableField, "schema.search.prompt");
        searchTableField.getStyleClass().add("technical-mono");
        searchTableField.setMinWidth(70);
        HBox.setHgrow(searchTableField, Priority.ALWAYS);
        // Every keystroke rebuilds the table predicate, and updateTableFilter also refreshes the
        // table counters.
        searchTableField.textProperty().addListener((obs, oldV, newV) -> updateTableFilter());
        
        Button clearSearchBtn = new Button("", new FontIcon(Feather.X));
        clearSearchBtn.getStyleClass().addAll("small", "button-icon");
        // Binding both visible and managed hides the clear button and releases its layout space
        // while the field is empty.
        clearSearchBtn.visibleProperty().bind(searchTableField.textProperty().isNotEmpty());
        clearSearchBtn.managedProperty().bind(searchTableField.textProperty().isNotEmpty());
        clearSearchBtn.setOnAction(e -> searchTableField.clear());
        
        searchBox.getChildren().addAll(searchIcon, searchTableField, clearSearchBtn);

        // Exclude section
        HBox excludeBox = new HBox(6);
        excludeBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(excludeBox, Priority.ALWAYS);

        FontIcon excludeIcon = new FontIcon(Feather.SLASH);
        excludeIcon.getStyleClass().add("text-muted");
        Label excludeLbl = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(excludeLbl, "schema.exclude.label");
        excludeLbl.getStyleClass().addAll("text-muted", "text-bold");
        excludeLbl.setMinWidth(Region.USE_PREF_SIZE);

        excludeField.getStyleClass().add("technical-mono");
        excludeField.setMinWidth(70);
        HBox.setHgrow(excludeField, Priority.ALWAYS);
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bindPrompt(excludeField, "schema.exclude.prompt");

        // Exclusion hides rows that were already fetched; a refetch is needed for the discovery
        // service to skip them at the source.
        excludeField.textProperty().addListener((obs, oldV, newV) -> updateTableFilter());

        // The tooltip appears after 150 ms instead of the usual longer delay.
        Tooltip excludeTooltip = new Tooltip("Exclude wildcard patterns separated by comma (e.g. TMP_*, LOG_*, AUDIT_*).\nFiltered out during fetch and from table list.");
        excludeTooltip.setShowDelay(Duration.millis(150));
        excludeField.setTooltip(excludeTooltip);

        Button clearExcludeBtn = new Button("", new FontIcon(Feather.X));
        clearExcludeBtn.getStyleClass().addAll("small", "button-icon");
        clearExcludeBtn.visibleProperty().bind(excludeField.textProperty().isNotEmpty());
        clearExcludeBtn.managedProperty().bind(excludeField.textProperty().isNotEmpty());
        clearExcludeBtn.setOnAction(e -> excludeField.clear());
        
        excludeBox.getChildren().addAll(excludeIcon, excludeLbl, excludeField, clearExcludeBtn);

        // Segmented Control Filter
        ToggleGroup tableFilterToggleGroup = new ToggleGroup();
        // Segmented All / Selected / Unselected filter; these three buttons use a toggle group
        // local to this builder, separate from the header toggle group.
        ToggleButton allFilterBtn = new ToggleButton();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(allFilterBtn, "schema.filter.all");
        allFilterBtn.getStyleClass().addAll("left-pill", "small");
        allFilterBtn.setMinWidth(Region.USE_PREF_SIZE);
        allFilterBtn.setToggleGroup(tableFilterToggleGroup);
        allFilterBtn.setSelected(true);

        ToggleButton selectedFilterBtn = new ToggleButton();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(selectedFilterBtn, "schema.filter.selected");
        selectedFilterBtn.getStyleClass().addAll("center-pill", "small");
        selectedFilterBtn.setMinWidth(Region.USE_PREF_SIZE);
        selectedFilterBtn.setToggleGroup(tableFilterToggleGroup);

        ToggleButton unselectedFilterBtn = new ToggleButton();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(unselectedFilterBtn, "schema.filter.unselected");
        unselectedFilterBtn.getStyleClass().addAll("right-pill", "small");
        unselectedFilterBtn.setMinWidth(Region.USE_PREF_SIZE);
        unselectedFilterBtn.setToggleGroup(tableFilterToggleGroup);

        // Translates the pressed button into tableFilterMode and reapplies the predicate; an
        // attempt to release the pressed button is undone and returns early without refiltering.
        tableFilterToggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null && oldVal != null) {
                oldVal.setSelected(true);
                return;
            }
            // Buttons are compared by identity; any other non-null toggle, which can only be
            // allFilterBtn here, falls back to ALL.
            if (newVal == selectedFilterBtn) {
                tableFilterMode = SelectionFilterMode.SELECTED;
            } else if (newVal == unselectedFilterBtn) {
                tableFilterMode = SelectionFilterMode.UNSELECTED;
            } else {
                tableFilterMode = SelectionFilterMode.ALL;
            }
            updateTableFilter();
        });

        HBox filterSegmentBox = new HBox(allFilterBtn, selectedFilterBtn, unselectedFilterBtn);
        filterSegmentBox.setAlignment(Pos.CENTER_LEFT);
        filterSegmentBox.setMinWidth(Region.USE_PREF_SIZE);

        filterRow.getChildren().addAll(searchBox, excludeBox, filterSegmentBox);

        // Must run before the split pane is assembled because it installs the table's sorted item
        // list and columns.
        setupTableView();
        VBox.setVgrow(tableView, Priority.ALWAYS);
        box.getChildren().addAll(actionRow, filterRow, tableView);

        tableDetailContainer.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        // Until a row is selected the detail pane shows a hint instead of DDL.
        tableDetailContainer.getChildren().setAll(createPlaceholderDetail("Select a Table to inspect PL/SQL DDL Source"));

        SplitPane split = new SplitPane(box, tableDetailContainer);
        // Gives the list side 55 percent of the width at first; the user can drag the divider.
        split.setDividerPositions(0.55);
        VBox.setVgrow(split, Priority.ALWAYS);

        // Each new selection loads that table's DDL, passing its metadata. A cleared selection
        // (null) leaves the last DDL on screen.
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            if (newSel != null && newSel.getMetadata() != null) {
                loadAndDisplayDdl(newSel.getMetadata().getTableName(), "TABLE", tableDetailContainer, newSel.getMetadata());
            }
        });

        return split;
    }

    /**
     * Feeds the table through sorted over filtered over tableItems, so column sorting never
     * reorders the backing list and filtering never removes rows from it.
     */
    private void setupTableView() {
        // Binding the comparator to the table's comparator makes header clicks sort the sorted
        // list; without the binding, clicking a header would not reorder the rows.
        SortedList<TableRowItem> sortedTables = new SortedList<>(filteredTables);
        sortedTables.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedTables);
        // The table must be editable for the CheckBoxTableCell in the select column to accept
        // clicks.
        tableView.setEditable(true);
        tableView.getStyleClass().add("compact-table");

        Label placeholder = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(placeholder, "schema.table.empty");
        tableView.setPlaceholder(placeholder);

        TableColumn<TableRowItem, Void> indexCol = createIndexColumn();

        TableColumn<TableRowItem, Boolean> selectCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(selectCol, "schema.col.select");
        // Returns the row's own property, so ticking a box writes straight into the model and
        // triggers the list extractor and any per-row listeners.
        selectCol.setCellValueFactory(f -> f.getValue().selectedProperty());
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        selectCol.setPrefWidth(55);

        TableColumn<TableRowItem, String> nameCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(nameCol, "schema.col.table_name");
        nameCol.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().getMetadata().getTableName()));
        nameCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); }
                else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-font-weight: bold;");
                }
            }
        });
        nameCol.setPrefWidth(260);

        TableColumn<TableRowItem, Number> rowsCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(rowsCol, "schema.col.rows");
        // Values are wrapped in new read-only-style properties each time; they are display copies
        // and editing them would not reach the metadata.
        rowsCol.setCellValueFactory(f -> new SimpleLongProperty(f.getValue().getMetadata().getEstimatedRowCount()));
        rowsCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); }
                else {
                    // Uses the default locale's grouping, so 1234567 shows as "1,234,567" under an
                    // English locale.
                    setText(String.format("%,d", item.longValue()));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                }
            }
        });
        rowsCol.setPrefWidth(120);

        TableColumn<TableRowItem, Number> colsCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(colsCol, "schema.col.columns");
        // Shows how many columns the metadata holds, e.g. a table with id, name and email shows 3.
        colsCol.setCellValueFactory(f -> new SimpleIntegerProperty(f.getValue().getMetadata().getColumns().size()));
        colsCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); }
                else {
                    setText(String.valueOf(item.intValue()));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                }
            }
        });
        colsCol.setPrefWidth(90);

        TableColumn<TableRowItem, String> pksCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(pksCol, "schema.col.pk");
        // Joins primary key column names in key order, e.g. ["ID", "VERSION"] becomes "ID,
        // VERSION"; a table without keys shows an empty cell.
        pksCol.setCellValueFactory(f -> new SimpleStringProperty(
                String.join(", ", f.getValue().getMetadata().getPrimaryKeys())
        ));
        pksCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) setText(null);
                else { 
                    setText(item); 
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-accent-fg;"); 
                }
            }
        });
        pksCol.setPrefWidth(200);

        TableColumn<TableRowItem, String> fksCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(fksCol, "schema.col.fk");
        // Only the map's values are shown, joined with ", "; the map keys are not displayed.
        fksCol.setCellValueFactory(f -> new SimpleStringProperty(
                String.join(", ", f.getValue().getMetadata().getForeignKeyReferences().values())
        ));
        fksCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) setText(null);
                else { 
                    setText(item); 
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted;"); 
                }
            }
        });
        fksCol.setPrefWidth(220);

        tableView.getColumns().addAll(indexCol, selectCol, nameCol, rowsCol, colsCol, pksCol, fksCol);
    }

    /**
     * Generic so that both the table tab and the simple-object tabs can reuse it. It has no cell
     * value; the cell computes its own number instead.
     */
    private <T> TableColumn<T, Void> createIndexColumn() {
        TableColumn<T, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(52);
        indexCol.setMaxWidth(65);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        indexCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) { setText(null); setStyle(""); }
                else {
                    // getIndex is the row's position in the displayed sorted and filtered list, so
                    // numbering always runs 1..n in screen order and renumbers after a sort or
                    // filter.
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });
        return indexCol;
    }

    /**
     * Shared builder for the views, sequences, triggers and routines tabs. Each call wires the
     * given list, filtered list, table, search field and count label together and installs the
     * fetch runnable on the fetch button, so the four tabs behave alike but keep separate state.
     */
    private Node createSimpleObjectTabContent(String fetchBtnKey,
                                              String emptyKey,
                                              String objectType,
                                              FilteredList<SimpleObjectItem> filteredList,
                                              ObservableList<SimpleObjectItem> originalList,
                                              TableView<SimpleObjectItem> table,
                                              TextField searchField,
                                              Label countLabel,
                                              Runnable onFetch) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(8, 0, 0, 0));

        // 1. Action Row: Action buttons
        HBox actionRow = new HBox(8);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        Button fetchBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(fetchBtn, fetchBtnKey);
        fetchBtn.setGraphic(new FontIcon(Feather.REFRESH_CW));
        fetchBtn.getStyleClass().add("button-outlined");
        fetchBtn.setOnAction(e -> onFetch.run());

        Button selectAllBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(selectAllBtn, "schema.select_all.btn");
        selectAllBtn.setGraphic(new FontIcon(Feather.CHECK_SQUARE));
        selectAllBtn.getStyleClass().add("button-outlined");

        Button unselectAllBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(unselectAllBtn, "schema.unselect_all.btn");
        unselectAllBtn.setGraphic(new FontIcon(Feather.SQUARE));
        unselectAllBtn.getStyleClass().add("button-outlined");

        Button invertBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(invertBtn, "schema.invert.btn");
        invertBtn.setGraphic(new FontIcon(Feather.REFRESH_CCW));
        invertBtn.getStyleClass().add("button-outlined");

        // These actions only touch rows that pass the current filter; rows hidden by the search or
        // type filter keep their state.
        selectAllBtn.setOnAction(e -> setSelectFilteredSimple(filteredList, originalList, true, countLabel));
        unselectAllBtn.setOnAction(e -> setSelectFilteredSimple(filteredList, originalList, false, countLabel));
        invertBtn.setOnAction(e -> invertSelectionSimple(filteredList, originalList, countLabel));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Secondary muted label style
        countLabel.getStyleClass().addAll("technical-badge", "text-muted");
        countLabel.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        actionRow.getChildren().addAll(
                fetchBtn,
                selectAllBtn,
                unselectAllBtn,
                invertBtn,
                spacer,
                countLabel
        );

        // 2. Filter row: Search box and Type filter ComboBox
        HBox filterRow = new HBox(12);
        filterRow.setAlignment(Pos.CENTER_LEFT);

        HBox searchBox = new HBox(6);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        FontIcon searchIcon = new FontIcon(Feather.SEARCH);
        searchIcon.getStyleClass().add("text-muted");
        searchField.setPromptText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.filter.objects.prompt"));

        searchField.getStyleClass().add("technical-mono");
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // Type filter combo box
        ComboBox<String> typeFilterCombo = new ComboBox<>();
        typeFilterCombo.getStyleClass().addAll("small");
        typeFilterCombo.setPrefWidth(150);
        String allTypesLabel = com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.filter.type.all");
        typeFilterCombo.getItems().add(allTypesLabel);
        typeFilterCombo.setValue(allTypesLabel);

        // Rebuilds the type combo from the distinct non-blank types now in the list, sorted by the
        // TreeSet. Example: types VIEW, MATERIALIZED VIEW, VIEW give the items [all, MATERIALIZED
        // VIEW, VIEW]. The previous choice is kept if it still exists, otherwise the combo falls
        // back to the all label.
        Runnable refreshTypeCombo = () -> {
            String curr = typeFilterCombo.getValue();
            java.util.Set<String> distinct = originalList.stream()
                    .map(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::getType)
                    .filter(t -> t != null && !t.isBlank())
                    .collect(java.util.stream.Collectors.toCollection(java.util.TreeSet::new));
            typeFilterCombo.getItems().clear();
            typeFilterCombo.getItems().add(allTypesLabel);
            typeFilterCombo.getItems().addAll(distinct);
            if (curr != null && typeFilterCombo.getItems().contains(curr)) {
                typeFilterCombo.setValue(curr);
            } else {
                typeFilterCombo.setValue(allTypesLabel);
            }
        };
        // Runs on every list change, including the selection updates reported through the
        // extractor, so the combo is rebuilt often; changing its value in turn triggers
        // applyFilter through the value listener.
        originalList.addListener((ListChangeListener<Object>) c -> refreshTypeCombo.run());

        // A one-element array gives the lambdas below a mutable mode, since a captured local
        // variable must be effectively final.
        final SelectionFilterMode[] filterMode = {SelectionFilterMode.ALL};

        // Builds a fresh predicate from the search text, the type combo and the selection mode,
        // then refreshes this tab's counter.
        Runnable applyFilter = () -> {
            // The query is trimmed and upper-cased, and names and types are upper-cased too, so
            // matching ignores case: "emp" matches EMPLOYEES_V.
            String q = searchField.getText() != null ? searchField.getText().trim().toUpperCase() : "";
            String selectedType = typeFilterCombo.getValue();
            boolean filterByType = selectedType != null && !selectedType.equals(allTypesLabel);

            // Checks run in order: search text (name or type substring), exact type match, then
            // selection mode; the first failing check hides the row.
            filteredList.setPredicate(item -> {
                if (!q.isEmpty()) {
                    boolean matchName = item.getName() != null && item.getName().toUpperCase().contains(q);
                    boolean matchType = item.getType() != null && item.getType().toUpperCase().contains(q);
                    if (!matchName && !matchType) return false;
                }
                // Unlike the search, the type check needs the whole type to match, ignoring case,
                // so choosing VIEW does not also show MATERIALIZED VIEW.
                if (filterByType && (item.getType() == null || !item.getType().equalsIgnoreCase(selectedType))) {
                    return false;
                }
                // Under SELECTED mode, unticking a row hides it at once, because the extractor
                // reports the change and the filtered list re-tests that row.
                if (filterMode[0] == SelectionFilterMode.SELECTED && !item.isSelected()) return false;
                if (filterMode[0] == SelectionFilterMode.UNSELECTED && item.isSelected()) return false;
                return true;
            });
            updateSimpleCounter(originalList, filteredList, countLabel);
        };

        searchField.textProperty().addListener((obs, oldV, newV) -> applyFilter.run());
        typeFilterCombo.valueProperty().addListener((obs, oldV, newV) -> applyFilter.run());

        Button clearBtn = new Button("", new FontIcon(Feather.X));
        clearBtn.getStyleClass().addAll("small", "button-icon");
        clearBtn.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        clearBtn.managedProperty().bind(searchField.textProperty().isNotEmpty());
        clearBtn.setOnAction(e -> searchField.clear());
        searchBox.getChildren().addAll(searchIcon, searchField, clearBtn);
        HBox.setHgrow(searchBox, Priority.ALWAYS);

        // Segmented filter control (non-growing)
        ToggleGroup simpleFilterGroup = new ToggleGroup();
        ToggleButton allBtn = new ToggleButton();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(allBtn, "schema.filter.all");
        allBtn.getStyleClass().addAll("left-pill", "small");
        allBtn.setMinWidth(Region.USE_PREF_SIZE);
        allBtn.setToggleGroup(simpleFilterGroup);
        allBtn.setSelected(true);

        ToggleButton selBtn = new ToggleButton();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(selBtn, "schema.filter.selected");
        selBtn.getStyleClass().addAll("center-pill", "small");
        selBtn.setMinWidth(Region.USE_PREF_SIZE);
        selBtn.setToggleGroup(simpleFilterGroup);

        ToggleButton unselBtn = new ToggleButton();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(unselBtn, "schema.filter.unselected");
        unselBtn.getStyleClass().addAll("right-pill", "small");
        unselBtn.setMinWidth(Region.USE_PREF_SIZE);
        unselBtn.setToggleGroup(simpleFilterGroup);

        simpleFilterGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null && oldVal != null) {
                oldVal.setSelected(true);
                return;
            }
            if (newVal == selBtn) {
                filterMode[0] = SelectionFilterMode.SELECTED;
            } else if (newVal == unselBtn) {
                filterMode[0] = SelectionFilterMode.UNSELECTED;
            } else {
                filterMode[0] = SelectionFilterMode.ALL;
            }
            applyFilter.run();
        });

        HBox filterSegmentBox = new HBox(allBtn, selBtn, unselBtn);
        filterSegmentBox.setAlignment(Pos.CENTER_LEFT);
        filterSegmentBox.setMinWidth(Region.USE_PREF_SIZE);

        // Assemble filter row
        filterRow.getChildren().addAll(searchBox, typeFilterCombo, filterSegmentBox);
        // Same layering as the Tables tab: the sorted list wraps the filtered list and follows the
        // table's header sort.
        SortedList<SimpleObjectItem> sortedList = new SortedList<>(filteredList);
        sortedList.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedList);
        table.setEditable(true);
        table.getStyleClass().add("compact-table");

        Label placeholder = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(placeholder, emptyKey);
        table.setPlaceholder(placeholder);

        TableColumn<SimpleObjectItem, Void> indexCol = createIndexColumn();

        TableColumn<SimpleObjectItem, Boolean> selectCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(selectCol, "schema.col.select");
        // Sorting is turned off for this column on these tabs, whereas the Tables tab leaves its
        // select column sortable.
        selectCol.setCellValueFactory(f -> f.getValue().selectedProperty());
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        selectCol.setPrefWidth(55);
        selectCol.setSortable(false);

        TableColumn<SimpleObjectItem, String> nameCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(nameCol, "schema.col.object_name");
        nameCol.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().getName()));
        nameCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); }
                else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-font-weight: bold;");
                }
            }
        });
        nameCol.setPrefWidth(260);
        nameCol.setSortable(true);

        TableColumn<SimpleObjectItem, String> typeCol = new TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(typeCol, "schema.col.object_type");
        // Shows the type read from the row; the detail-pane hint further down uses the fixed
        // objectType label instead.
        typeCol.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().getType()));
        typeCol.setCellFactory(col -> new TableCell<>() {
            private final Label badge = new Label();

            {
                badge.setStyle("-fx-font-family: monospace; -fx-font-size: 11px; -fx-padding: 2px 7px; -fx-border-radius: 4px; -fx-background-radius: 4px; -fx-font-weight: bold;");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells must clear the graphic as well, because cells are reused and would
                // otherwise keep another row's badge.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    badge.setText(item);
                    String bgStyle;
                    // Picks badge colours by type, ignoring case; any type not listed here gets
                    // the muted default. The full base style is written again below, so the
                    // colours from the previous row do not carry over when the cell is reused.
                    if ("MATERIALIZED VIEW".equalsIgnoreCase(item) || "MVIEW".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px;";
                    } else if ("JAVA SOURCE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-warning-subtle; -fx-text-fill: -color-warning-fg; -fx-border-color: -color-warning-emphasis; -fx-border-width: 1px;";
                    } else if ("PACKAGE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-success-subtle; -fx-text-fill: -color-success-fg; -fx-border-color: -color-success-emphasis; -fx-border-width: 1px;";
                    } else if ("TYPE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-neutral-subtle; -fx-text-fill: -color-fg-default; -fx-border-color: -color-border-default; -fx-border-width: 1px;";
                    } else if ("PROCEDURE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-muted; -fx-border-width: 1px;";
                    } else if ("INDEXED VIEW".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px;";
                    } else { // VIEW / FUNCTION / Unknown
                        bgStyle = "-fx-background-color: -color-bg-subtle; -fx-text-fill: -color-fg-muted; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;";
                    }
                    // The whole style string is rebuilt rather than appended, so only this row's
                    // colours apply.
                    badge.setStyle("-fx-font-family: monospace; -fx-font-size: 11px; -fx-padding: 2px 7px; -fx-border-radius: 4px; -fx-background-radius: 4px; -fx-font-weight: bold; " + bgStyle);
                    setText(null);
                    setGraphic(badge);
                }
            }
        });
        typeCol.setPrefWidth(160);
        typeCol.setSortable(true);

        table.getColumns().addAll(indexCol, selectCol, nameCol, typeCol);
        VBox.setVgrow(table, Priority.ALWAYS);

        box.getChildren().addAll(actionRow, filterRow, table);

        StackPane detailContainer = new StackPane();
        detailContainer.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        // Placeholder text uses the objectType argument, e.g. "Select a VIEW to inspect PL/SQL DDL
        // Source".
        detailContainer.getChildren().setAll(createPlaceholderDetail("Select a " + objectType + " to inspect PL/SQL DDL Source"));

        SplitPane split = new SplitPane(box, detailContainer);
        split.setDividerPositions(0.48);
        VBox.setVgrow(split, Priority.ALWAYS);

        // Passes the row's own type, so a materialized view is requested as MATERIALIZED VIEW even
        // on the Views tab.
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            if (newSel != null) {
                loadAndDisplayDdl(newSel.getName(), newSel.getType(), detailContainer);
            }
        });

        return split;
    }

    /**
     * The "VIEW" argument is only used for placeholder text here; the type filter and DDL requests
     * use each row's own type.
     */
    private Node createViewsTabContent() {
        return createSimpleObjectTabContent(
                "schema.fetch.views.btn",
                "schema.views.empty",
                "VIEW",
                filteredViews,
                viewItems,
                viewsTable,
                searchViewField,
                viewsCountLabel,
                this::fetchViews
        );
    }

    private Node createSequencesTabContent() {
        return createSimpleObjectTabContent(
                "schema.fetch.sequences.btn",
                "schema.sequences.empty",
                "SEQUENCE",
                filteredSequences,
                sequenceItems,
                sequencesTable,
                searchSeqField,
                seqsCountLabel,
                this::fetchSequences
        );
    }

    private Node createTriggersTabContent() {
        return createSimpleObjectTabContent(
                "schema.fetch.triggers.btn",
                "schema.triggers.empty",
                "TRIGGER",
                filteredTriggers,
                triggerItems,
                triggersTable,
                searchTrigField,
                trigsCountLabel,
                this::fetchTriggers
        );
    }

    private Node createRoutinesTabContent() {
        return createSimpleObjectTabContent(
                "schema.fetch.routines.btn",
                "schema.routines.empty",
                "ROUTINE",
                filteredRoutines,
                routineItems,
                routinesTable,
                searchRoutField,
                routsCountLabel,
                this::fetchRoutines
        );
    }

    private Node createPlaceholderDetail(String msg) {
        VBox box = new VBox(10);
        box.setAlignment(Pos.CENTER);
        FontIcon fi = new FontIcon(Feather.CODE);
        fi.setIconSize(32);
        fi.getStyleClass().add("text-muted");
        Label l = new Label(msg);
        l.getStyleClass().addAll("text-muted", "technical-mono");
        box.getChildren().addAll(fi, l);
        return box;
    }

    private boolean isOracle() {
        return connectionView != null && connectionView.getSelectedDatabaseType() == DatabaseType.ORACLE;
    }

    /**
     * Redraws the selected table's DDL after the VARCHAR semantics change. A cached raw DDL is
     * reformatted without a new query; with no cache entry, a full load is started.
     */
    private void refreshCurrentTableDdlPreview() {
        TableRowItem sel = tableView.getSelectionModel().getSelectedItem();
        if (sel != null && sel.getMetadata() != null) {
            String tableName = sel.getMetadata().getTableName();
            // The key must match the format the inspector uses when it stores table DDL, "TABLE:"
            // plus the table name.
            String cacheKey = "TABLE:" + tableName;
            String rawDdl = ddlInspector.getDdlCache().get(cacheKey);
            // A null result from the cache means this table's DDL was never loaded or the cache
            // was cleared, as fetchAll and fetchTables do.
            if (rawDdl != null) {
                String displayDdl = ddlInspector.formatDdlForDisplay(rawDdl, "TABLE");
                tableDetailContainer.getChildren().setAll(PlSqlSyntaxHighlighter.createSourceView(
                        tableName, "TABLE", displayDdl, () -> refreshTableMetadataAndDdl(sel.getMetadata())));
            } else {
                // Nothing happens when no table is selected, so a semantics change with an empty
                // selection leaves the placeholder in place.
                loadAndDisplayDdl(tableName, "TABLE", tableDetailContainer, sel.getMetadata());
            }
        }
    }

    /**
     * Installed as the refresh action of the source view; after the inspector reloads the metadata
     * and DDL, the callback recounts the table and global badges.
     */
    private void refreshTableMetadataAndDdl(TableMetadata tableMeta) {
        ddlInspector.refreshTableMetadataAndDdl(tableMeta, tableDetailContainer, tableView, () -> {
            updateTableCounters();
            updateGlobalCounters();
        });
    }

    private String formatDdlForDisplay(String rawDdl, String objectType) {
        return ddlInspector.formatDdlForDisplay(rawDdl, objectType);
    }

    /**
     * Overload for the simple-object tabs: no metadata, table view or counter callback is passed.
     */
    private void loadAndDisplayDdl(String objectName, String objectType, StackPane container) {
        ddlInspector.loadAndDisplayDdl(objectName, objectType, container);
    }

    /**
     * Overload for tables: besides the container it passes the metadata, the table view and a
     * recount callback, which the inspector uses after it updates the table's row.
     */
    private void loadAndDisplayDdl(String objectName, String objectType, StackPane container, TableMetadata tableMeta) {
        ddlInspector.loadAndDisplayDdl(objectName, objectType, container, tableMeta, tableView, () -> {
            updateTableCounters();
            updateGlobalCounters();
        });
    }

    private void setScopePreset(boolean struct, boolean data, boolean views, boolean seqs, boolean trigs, boolean routines) {
        copyStructureCheck.setSelected(struct);
        copyDataCheck.setSelected(data);
        copyViewsCheck.setSelected(views);
        copySequencesCheck.setSelected(seqs);
        copyTriggersCheck.setSelected(trigs);
        copyRoutinesCheck.setSelected(routines);
        logger.info("[ACTION] Applied Scope preset: Struct={}, Data={}, Views={}, Seqs={}, Trigs={}, Routines={}", struct, data, views, seqs, trigs, routines);
    }

    /**
     * Applies to the visible rows only. The batch flag mutes the list-level listener while the
     * loop runs; the finally block clears it and recounts once, even if a setter throws.
     */
    private void setSelectAllTables(boolean val) {
        logger.info("[ACTION] {} visible tables (Visible: {}, Total: {})", val ? "Selected" : "Unselected", filteredTables.size(), tableItems.size());
        updatingSelectionBatch = true;
        try {
            for (TableRowItem item : filteredTables) {
                item.setSelected(val);
            }
        } finally {
            // The flag must be cleared before recounting, or later single-row changes would skip
            // the list listener.
            updatingSelectionBatch = false;
            updateTableCounters();
            updateGlobalCounters();
        }
    }

    /**
     * Flips every visible row, e.g. visible A(on), B(off) become A(off), B(on); hidden rows are
     * untouched.
     */
    private void invertTableSelection() {
        logger.info("[ACTION] Inverting visible tables (Visible: {})", filteredTables.size());
        updatingSelectionBatch = true;
        try {
            for (TableRowItem item : filteredTables) {
                item.setSelected(!item.isSelected());
            }
        } finally {
            updatingSelectionBatch = false;
            updateTableCounters();
            updateGlobalCounters();
        }
    }

    /**
     * Counterpart of setSelectAllTables for the simple tabs; it does not use the batch flag, so
     * per-row listeners fire for each item.
     */
    private void setSelectFilteredSimple(FilteredList<SimpleObjectItem> filtered, ObservableList<SimpleObjectItem> original, boolean val, Label countLabel) {
        for (SimpleObjectItem item : filtered) item.setSelected(val);
        updateSimpleCounter(original, filtered, countLabel);
        updateGlobalCounters();
    }

    /**
     * Works on the whole list and writes the label directly. With val false, a list of 7 shows
     * "Selected: 0 / 7" and drops any "(visible)" suffix until the next filter run.
     */
    private void setSelectAllSimple(ObservableList<SimpleObjectItem> list, boolean val, Label countLabel) {
        for (SimpleObjectItem item : list) item.setSelected(val);
        countLabel.setText(String.format("Selected: %d / %d", val ? list.size() : 0, list.size()));
        updateGlobalCounters();
    }

    /**
     * Toggles each visible row, then recounts from the full list so hidden selected rows still
     * count.
     */
    private void invertSelectionSimple(FilteredList<SimpleObjectItem> filtered, ObservableList<SimpleObjectItem> original, Label countLabel) {
        for (SimpleObjectItem item : filtered) item.setSelected(!item.isSelected());
        updateSimpleCounter(original, filtered, countLabel);
        updateGlobalCounters();
    }

    /**
     * Counts selections over the whole list, not only the visible rows, and adds the visible count
     * only while a filter hides something. Example: 10 items, 3 selected, 4 visible gives
     * "Selected: 3 / 10 (4 visible)".
     */
    private void updateSimpleCounter(ObservableList<SimpleObjectItem> original, FilteredList<SimpleObjectItem> filtered, Label countLabel) {
        int total = original.size();
        long selected = original.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).count();
        int visible = filtered.size();
        if (visible < total) {
            countLabel.setText(String.format("Selected: %d / %d (%d visible)", selected, total, visible));
        } else {
            countLabel.setText(String.format("Selected: %d / %d", selected, total));
        }
    }

    /**
     * Writes two badges: the selected count over all loaded tables, and either a localized
     * found-tables text or a filtered summary.
     */
    private void updateTableCounters() {
        int total = tableItems.size();
        int visible = filteredTables.size();
        long selected = tableItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.TableRowItem::isSelected).count();
        selectedTableCountLabel.setText(String.format("Selected: %d / %d", selected, total));
        // Example: 40 tables with 12 passing the filter shows "12 of 40 tables (Filtered)"; when
        // nothing is hidden, the localized found-tables text is used instead.
        if (visible < total) {
            tableCountLabel.setText(String.format("%d of %d tables (Filtered)", visible, total));
        } else {
            tableCountLabel.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.found_tables", total));
        }
    }

    /**
     * Rebuilds the table predicate from the search text, the exclude field and tableFilterMode,
     * then refreshes the counters.
     */
    private void updateTableFilter() {
        String search = searchTableField.getText();
        String excludeStr = excludeField.getText();
        // Patterns are parsed once per call, not for every row the predicate tests.
        java.util.List<String> patterns = SchemaExtractor.parsePatterns(excludeStr);

        // setPredicate always installs a new lambda, which makes the filtered list re-test every
        // row even if the inputs are unchanged.
        filteredTables.setPredicate(item -> {
            String name = item.getMetadata().getTableName();
            // Exclusion is checked first, so an excluded table stays hidden even if it matches the
            // search or is selected.
            if (SchemaExtractor.isExcluded(name, patterns)) return false;
            // Case-insensitive substring search over the name only: "ord" matches ORDERS and
            // SALES_ORDER_LINES.
            if (search != null && !search.trim().isEmpty() && !name.toUpperCase().contains(search.trim().toUpperCase())) return false;
            if (tableFilterMode == SelectionFilterMode.SELECTED && !item.isSelected()) return false;
            if (tableFilterMode == SelectionFilterMode.UNSELECTED && item.isSelected()) return false;
            return true;
        });
        updateTableCounters();
    }

    /**
     * Sums sizes and selections across all five categories. Example: 10 tables with 4 selected and
     * 3 views with 1 selected give "Total Objects: 13 (Selected: 5)".
     */
    private void updateGlobalCounters() {
        int total = tableItems.size() + viewItems.size() + sequenceItems.size() + triggerItems.size() + routineItems.size();
        long selected = tableItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.TableRowItem::isSelected).count() +
                viewItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).count() +
                sequenceItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).count() +
                triggerItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).count() +
                routineItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).count();
        // Counts are over all loaded rows and ignore the filters and the scope checkboxes.
        globalSummaryBadge.setText(String.format("Total Objects: %d (Selected: %d)", total, selected));
    }

    /**
     * Refetches everything in one pass: it clears every list, the whole DDL cache and the fetched
     * flags first, so a failed run leaves the view empty. Tables stream in one by one, and the
     * other categories arrive together in the final result.
     */
    public void fetchAll() {
        ConnectionConfig srcConfig = connectionView.getSourceConfig();
        logger.info("[ACTION] Fetching ALL schema objects from Source: {}...", srcConfig.getSchemaName());
        ConsoleLogger.action(String.format("Fetching ALL schema objects from: %s...", srcConfig.getSchemaName()));

        // Clearing fires the list listeners, so the counters briefly drop to zero before the
        // explicit recount below.
        tableItems.clear();
        viewItems.clear();
        sequenceItems.clear();
        triggerItems.clear();
        routineItems.clear();
        // The DDL cache is cleared for every category, so later previews query the source again.
        if (ddlInspector != null) ddlInspector.clearAllCache();
        tablesFetched = false;
        viewsFetched = false;
        sequencesFetched = false;
        triggersFetched = false;
        routinesFetched = false;

        updateTableCounters();
        updateGlobalCounters();

        // Progress display is optional; all later calls on it are null-guarded too.
        if (progressController != null) {
            progressController.show(
                    com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.fetch.title"),
                    com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.fetch.all.progress", srcConfig.getSchemaName()),
                    null,
                    this::cancelActiveFetch
            );
        }

        // The pattern text is read once here; edits made to the field during the fetch do not
        // affect this run.
        String excludePatterns = excludeField.getText().trim();

        discoveryService.fetchAllAsync(
                srcConfig,
                excludePatterns,
                (stage, current, total, tableName) -> {
                    // Example message: stage "Columns", current 3, total 50, table EMP gives
                    // "Columns: [3/50] EMP".
                    if (progressController != null) {
                        progressController.updateProgress(current, total, String.format("%s: [%d/%d] %s", stage, current, total, tableName));
                    }
                },
                table -> Platform.runLater(() -> {
                    // Each table row is built on the FX thread. Its initial tick comes from the
                    // profile, so with no profile every table starts selected.
                    TableRowItem item = new TableRowItem(table);
                    item.setSelected(isTableSelectedInProfile(table.getTableName()));
                    // This per-row listener recounts on every toggle, even inside a batch, in
                    // addition to the list-level listener.
                    item.selectedProperty().addListener((obs, oldV, newV) -> {
                        updateTableCounters();
                        updateGlobalCounters();
                    });
                    tableItems.add(item);
                    updateTableCounters();
                }),
                table -> Platform.runLater(tableView::refresh),
                stageMsg -> { if (progressController != null) progressController.updateMessage(stageMsg); },
                result -> Platform.runLater(() -> {
                    // A null category in the result leaves that list and its flag untouched; only
                    // non-null categories are rebuilt.
                    tablesFetched = true;
                    // The views list is rebuilt from scratch and its rows are ticked from
                    // profileSelectedViews; sequences, triggers and routines below follow the same
                    // steps with their own profile sets.
                    if (result.views() != null) {
                        viewItems.clear();
                        for (var v : result.views()) {
                            SimpleObjectItem item = new SimpleObjectItem(v.name(), v.type());
                            // Unlike rows made by fetchSingleCategory, these rows' listeners only
                            // recount the global badge; the tab counter is refreshed once after
                            // the loop.
                            item.setSelected(isObjectSelectedInProfile(v.name(), profileSelectedViews));
                            item.selectedProperty().addListener((obs, oldV, newV) -> updateGlobalCounters());
                            viewItems.add(item);
                        }
                        viewsFetched = true;
                        updateSimpleCounter(viewItems, filteredViews, viewsCountLabel);
                    }
                    if (result.sequences() != null) {
                        sequenceItems.clear();
                        for (var s : result.sequences()) {
                            SimpleObjectItem item = new SimpleObjectItem(s.name(), s.type());
                            item.setSelected(isObjectSelectedInProfile(s.name(), profileSelectedSequences));
                            item.selectedProperty().addListener((obs, oldV, newV) -> updateGlobalCounters());
                            sequenceItems.add(item);
                        }
                        sequencesFetched = true;
                        updateSimpleCounter(sequenceItems, filteredSequences, seqsCountLabel);
                    }
                    if (result.triggers() != null) {
                        triggerItems.clear();
                        for (var t : result.triggers()) {
                            SimpleObjectItem item = new SimpleObjectItem(t.name(), t.type());
                            item.setSelected(isObjectSelectedInProfile(t.name(), profileSelectedTriggers));
                            item.selectedProperty().addListener((obs, oldV, newV) -> updateGlobalCounters());
                            triggerItems.add(item);
                        }
                        triggersFetched = true;
                        updateSimpleCounter(triggerItems, filteredTriggers, trigsCountLabel);
                    }
                    if (result.routines() != null) {
                        routineItems.clear();
                        for (var r : result.routines()) {
                            SimpleObjectItem item = new SimpleObjectItem(r.name(), r.type());
                            item.setSelected(isObjectSelectedInProfile(r.name(), profileSelectedRoutines));
                            item.selectedProperty().addListener((obs, oldV, newV) -> updateGlobalCounters());
                            routineItems.add(item);
                        }
                        routinesFetched = true;
                        updateSimpleCounter(routineItems, filteredRoutines, routsCountLabel);
                    }
                    // The progress display is hidden before the table refreshes and
                    // auto-selection.
                    if (progressController != null) progressController.hide();
                    tableView.refresh();
                    viewsTable.refresh();
                    sequencesTable.refresh();
                    triggersTable.refresh();
                    routinesTable.refresh();
                    // Selecting the first row, only when nothing is selected yet, fires the
                    // selection listener, which loads that object's DDL into the detail pane.
                    if (!tableItems.isEmpty() && tableView.getSelectionModel().getSelectedItem() == null) {
                        tableView.getSelectionModel().select(0);
                    }
                    if (!viewItems.isEmpty() && viewsTable.getSelectionModel().getSelectedItem() == null) {
                        viewsTable.getSelectionModel().select(0);
                    }
                    if (!sequenceItems.isEmpty() && sequencesTable.getSelectionModel().getSelectedItem() == null) {
                        sequencesTable.getSelectionModel().select(0);
                    }
                    if (!triggerItems.isEmpty() && triggersTable.getSelectionModel().getSelectedItem() == null) {
                        triggersTable.getSelectionModel().select(0);
                    }
                    if (!routineItems.isEmpty() && routinesTable.getSelectionModel().getSelectedItem() == null) {
                        routinesTable.getSelectionModel().select(0);
                    }
                    // Final recount once every category is in place.
                    updateTableCounters();
                    updateGlobalCounters();
                    ConsoleLogger.success(String.format("Discovered all objects in schema [%s]", srcConfig.getSchemaName()));
                }),
                ex -> {
                    // Errors hide the progress display and raise an alert on the FX thread; the
                    // lists cleared at the start stay empty.
                    if (progressController != null) Platform.runLater(progressController::hide);
                    logger.error("[ACTION] Failed to fetch all objects: {}", ex.getMessage(), ex);
                    // The alert is queued with runLater because the failure callback may not run
                    // on the FX thread.
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to fetch schema objects: " + ex.getMessage());
                        DialogHelper.styleAlert(alert);
                        alert.show();
                    });
                }
        );
    }

    /**
     * Refetches tables only; the other categories and their DDL cache entries stay as they were.
     */
    public void fetchTables() {
        ConnectionConfig srcConfig = connectionView.getSourceConfig();
        // The counter badges are set to a reading text and "Selected: 0 / 0" directly, since the
        // fetch will rebuild the counts as rows arrive.
        tableItems.clear();
        // Only table DDL is dropped here, unlike fetchAll, which clears the whole cache.
        if (ddlInspector != null) ddlInspector.clearTableDdlCache();

        // The reading text remains until rows arrive, or is replaced by an error prefix if the
        // fetch fails.
        tableCountLabel.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.reading"));
        selectedTableCountLabel.setText("Selected: 0 / 0");

        logger.info("[ACTION] Fetching tables from Source schema: {}...", srcConfig.getSchemaName());

        if (progressController != null) {
            progressController.show(
                    com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.fetch.title"),
                    com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.fetch.progress", srcConfig.getSchemaName()),
                    null,
                    this::cancelActiveFetch
            );
        }

        String excludePatterns = excludeField.getText().trim();

        // Receives the same row-building callbacks as fetchAll, but completion comes as a plain
        // runnable with no result object.
        discoveryService.fetchTablesAsync(
                srcConfig,
                excludePatterns,
                (stage, current, total, tableName) -> {
                    if (progressController != null) {
                        progressController.updateProgress(current, total, String.format("%s: [%d/%d] %s", stage, current, total, tableName));
                    }
                },
                table -> Platform.runLater(() -> {
                    TableRowItem item = new TableRowItem(table);
                    item.setSelected(isTableSelectedInProfile(table.getTableName()));
                    item.selectedProperty().addListener((obs, oldV, newV) -> {
                        updateTableCounters();
                        updateGlobalCounters();
                    });
                    tableItems.add(item);
                    updateTableCounters();
                }),
                table -> Platform.runLater(tableView::refresh),
                () -> {
                    // The flag is set before the queued UI block runs, so isTablesFetched can be
                    // true while the final selection and counters are still pending.
                    tablesFetched = true;
                    Platform.runLater(() -> {
                        if (progressController != null) progressController.hide();
                        tableView.refresh();
                        // Warns about profile tables absent from this fetch; the warning does not
                        // change any selection.
                        checkMissingProfileTables();
                        // With rows present, either the first row is selected, which loads its DDL
                        // through the listener, or the DDL of the row that is still selected is
                        // reloaded, because its cache entry was dropped when the fetch started.
                        if (!tableItems.isEmpty()) {
                            if (tableView.getSelectionModel().getSelectedItem() == null) {
                                tableView.getSelectionModel().select(0);
                            } else {
                                TableRowItem sel = tableView.getSelectionModel().getSelectedItem();
                                if (sel != null && sel.getMetadata() != null) {
                                    loadAndDisplayDdl(sel.getMetadata().getTableName(), "TABLE", tableDetailContainer, sel.getMetadata());
                                }
                            }
                        }
                        updateTableCounters();
                        updateGlobalCounters();
                        ConsoleLogger.success(String.format("Discovered %d tables from Source schema [%s]", tableItems.size(), srcConfig.getSchemaName()));
                    });
                },
                ex -> {
                    // On failure the table badge shows the error prefix and message, and an alert
                    // is raised.
                    if (progressController != null) Platform.runLater(progressController::hide);
                    logger.error("[ACTION] Failed to fetch tables: {}", ex.getMessage(), ex);
                    Platform.runLater(() -> {
                        tableCountLabel.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("common.error.prefix") + ex.getMessage());
                        Alert alert = new Alert(Alert.AlertType.ERROR, com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("schema.fetch.error", ex.getMessage()));
                        DialogHelper.styleAlert(alert);
                        alert.show();
                    });
                }
        );
    }

    /**
     * Each category fetch passes a lambda that calls the matching DatabaseDialect list method;
     * fetchSingleCategory supplies the dialect, connection and schema when it runs.
     */
    public void fetchViews() {
        fetchSingleCategory("Views",
                (dialect, conn, schema) -> dialect.listDetailedViews(conn, schema),
                viewItems, filteredViews, viewsCountLabel, viewsTable, () -> viewsFetched = true, "VIEW");
    }

    public void fetchSequences() {
        fetchSingleCategory("Sequences",
                (dialect, conn, schema) -> dialect.listDetailedSequences(conn, schema),
                sequenceItems, filteredSequences, seqsCountLabel, sequencesTable, () -> sequencesFetched = true, "SEQUENCE");
    }

    public void fetchTriggers() {
        fetchSingleCategory("Triggers",
                (dialect, conn, schema) -> dialect.listDetailedTriggers(conn, schema),
                triggerItems, filteredTriggers, trigsCountLabel, triggersTable, () -> triggersFetched = true, "TRIGGER");
    }

    public void fetchRoutines() {
        fetchSingleCategory("Routines",
                (dialect, conn, schema) -> dialect.listDetailedRoutines(conn, schema),
                routineItems, filteredRoutines, routsCountLabel, routinesTable, () -> routinesFetched = true, "ROUTINE");
    }

    /**
     * Generic single-category fetch. It replaces the list wholesale on success, ticks rows from
     * the profile set chosen by itemType, marks the category fetched and selects the first row.
     * Failures leave the old list in place.
     */
    private void fetchSingleCategory(String categoryName,
                                     SchemaDiscoveryService.CategoryExtractor extractor,
                                     ObservableList<SimpleObjectItem> list,
                                     FilteredList<SimpleObjectItem> filtered,
                                     Label countLabel,
                                     TableView<SimpleObjectItem> table,
                                     Runnable onMarkFetched,
                                     String itemType) {
        // Unlike fetchAll and fetchTables, the progress title and detail here are built from the
        // category name rather than localized keys.
        ConnectionConfig srcConfig = connectionView.getSourceConfig();
        logger.info("[ACTION] Fetching {} from Source schema: {}...", categoryName, srcConfig.getSchemaName());

        if (progressController != null) {
            progressController.show("Fetch " + categoryName, "Reading " + categoryName + " from " + srcConfig.getSchemaName() + "...", null, this::cancelActiveFetch);
        }

        // The second runnable argument is passed as a no-op; all success work happens in the items
        // callback.
        discoveryService.fetchSingleCategoryAsync(
                categoryName,
                srcConfig,
                extractor,
                items -> Platform.runLater(() -> {
                    // The list is cleared only once results arrive, so old rows stay visible
                    // during the fetch and remain after a failure.
                    list.clear();
                    java.util.Set<String> targetProfileSet;
                    // itemType selects which remembered profile set ticks the incoming rows; it
                    // must be one of the four strings passed by the fetch methods above.
                    switch (itemType) {
                        case "VIEW" -> targetProfileSet = profileSelectedViews;
                        case "SEQUENCE" -> targetProfileSet = profileSelectedSequences;
                        case "TRIGGER" -> targetProfileSet = profileSelectedTriggers;
                        case "ROUTINE" -> targetProfileSet = profileSelectedRoutines;
                        // An unknown itemType gets an empty set, which isObjectSelectedInProfile
                        // treats as no filter, so every row starts selected.
                        default -> targetProfileSet = java.util.Collections.emptySet();
                    }
                    for (DatabaseDialect.SchemaObject obj : items) {
                        SimpleObjectItem item = new SimpleObjectItem(obj.name(), obj.type());
                        item.setSelected(isObjectSelectedInProfile(obj.name(), targetProfileSet));
                        // These row listeners refresh both the tab counter and the global badge on
                        // every toggle.
                        item.selectedProperty().addListener((obs, oldV, newV) -> {
                            updateSimpleCounter(list, filtered, countLabel);
                            updateGlobalCounters();
                        });
                        list.add(item);
                    }
                    // Sets this category's fetched flag, after which its getter reports the live
                    // rows instead of the profile names.
                    onMarkFetched.run();
                    table.refresh();
                    // Auto-selects the first row only if nothing is selected yet, which opens its
                    // DDL in the detail pane.
                    if (!list.isEmpty() && table.getSelectionModel().getSelectedItem() == null) {
                        table.getSelectionModel().select(0);
                    }
                    updateSimpleCounter(list, filtered, countLabel);
                    updateGlobalCounters();
                    if (progressController != null) progressController.hide();
                    ConsoleLogger.success(String.format("Discovered %d %s from schema [%s]", items.size(), categoryName, srcConfig.getSchemaName()));
                }),
                () -> {},
                ex -> {
                    // Errors hide the progress display and show an alert; the list keeps its
                    // previous contents.
                    if (progressController != null) Platform.runLater(progressController::hide);
                    logger.error("[ACTION] Failed to fetch {}: {}", categoryName, ex.getMessage(), ex);
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to fetch " + categoryName + ": " + ex.getMessage());
                        DialogHelper.styleAlert(alert);
                        alert.show();
                    });
                }
        );
    }

    // --- Getters ---
    public ObservableList<TableRowItem> getTableItems() { return tableItems; }
    /**
     * Returns whatever the selected-count badge shows now, which may be the placeholder text
     * during a fetch.
     */
    public String getSelectedTableCountText() { return selectedTableCountLabel.getText(); }
    /**
     * Set by a successful table fetch, whether it came from fetchAll or fetchTables; a failed
     * fetch leaves it as it was.
     */
    public boolean isTablesFetched() { return tablesFetched; }

    /**
     * Walks the full list, not the filtered one, so selected tables hidden by a search or exclude
     * pattern are still returned, in the order they were loaded.
     */
    public List<TableMetadata> getSelectedTables() {
        List<TableMetadata> list = new ArrayList<>();
        for (TableRowItem item : tableItems) {
            if (item.isSelected()) list.add(item.getMetadata());
        }
        return list;
    }

    /**
     * Returns every loaded table's metadata regardless of selection or filter; both list methods
     * return new lists built on each call.
     */
    public List<TableMetadata> getAllLoadedTables() {
        List<TableMetadata> list = new ArrayList<>();
        for (TableRowItem item : tableItems) {
            list.add(item.getMetadata());
        }
        return list;
    }

    /**
     * Three outcomes: before any fetch, with profile view names, it returns a copy of those names;
     * before any fetch without them, it returns null; otherwise it returns the names of ticked
     * rows.
     */
    public List<String> getSelectedViews() {
        if (!viewsFetched && viewItems.isEmpty()) {
            return (hasProfileSelections && !profileSelectedViews.isEmpty()) ? new ArrayList<>(profileSelectedViews) : null;
        }
        // After a fetch an empty list means nothing is ticked, which callers can tell apart from
        // the null returned before any fetch.
        return viewItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).map(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::getName).toList();
    }

    public List<String> getSelectedSequences() {
        if (!sequencesFetched && sequenceItems.isEmpty()) {
            return (hasProfileSelections && !profileSelectedSequences.isEmpty()) ? new ArrayList<>(profileSelectedSequences) : null;
        }
        return sequenceItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).map(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::getName).toList();
    }

    /**
     * Same three-way rule as getSelectedViews, with duplicate names collapsed: two rows named
     * AUDIT_TRG yield one entry.
     */
    public List<String> getSelectedTriggers() {
        if (!triggersFetched && triggerItems.isEmpty()) {
            return (hasProfileSelections && !profileSelectedTriggers.isEmpty()) ? profileSelectedTriggers.stream().distinct().toList() : null;
        }
        return triggerItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).map(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::getName).distinct().toList();
    }

    /**
     * Same three-way rule as getSelectedViews, applied to routines.
     */
    public List<String> getSelectedRoutines() {
        if (!routinesFetched && routineItems.isEmpty()) {
            return (hasProfileSelections && !profileSelectedRoutines.isEmpty()) ? new ArrayList<>(profileSelectedRoutines) : null;
        }
        return routineItems.stream().filter(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::isSelected).map(com.valbetia.dbtools.datasyphon.ui.schema.SimpleObjectItem::getName).toList();
    }

    /**
     * Conflict mode and VARCHAR semantics live on the strategy card; these methods only delegate
     * to it.
     */
    public ConflictMode getConflictMode() {
        return strategyScopeCard.getConflictMode();
    }

    public List<ConflictMode> getAvailableConflictModes() {
        return strategyScopeCard.getAvailableConflictModes();
    }

    public void setConflictMode(ConflictMode mode) {
        strategyScopeCard.setConflictMode(mode);
    }

    public VarcharSemantics getVarcharSemantics() {
        return strategyScopeCard.getVarcharSemantics();
    }

    public void setVarcharSemantics(VarcharSemantics val) {
        strategyScopeCard.setVarcharSemantics(val);
    }

    /**
     * Setting a scope checkbox fires the listeners from setupScopeCheckboxSync, so setting views
     * to false also disables that tab and clears its selections.
     */
    public boolean isCopyStructure() { return copyStructureCheck.isSelected(); }
    public void setCopyStructure(boolean val) { copyStructureCheck.setSelected(val); }

    public boolean isCopyData() { return copyDataCheck.isSelected(); }
    public void setCopyData(boolean val) { copyDataCheck.setSelected(val); }

    public boolean isCopyViews() { return copyViewsCheck.isSelected(); }
    public void setCopyViews(boolean val) { copyViewsCheck.setSelected(val); }

    public boolean isCopySequences() { return copySequencesCheck.isSelected(); }
    public void setCopySequences(boolean val) { copySequencesCheck.setSelected(val); }

    public boolean isCopyTriggers() { return copyTriggersCheck.isSelected(); }
    public void setCopyTriggers(boolean val) { copyTriggersCheck.setSelected(val); }

    public boolean isCopyRoutines() { return copyRoutinesCheck.isSelected(); }
    public void setCopyRoutines(boolean val) { copyRoutinesCheck.setSelected(val); }

    /**
     * The pattern text is returned trimmed, the same form passed to the discovery service.
     */
    public String getExcludeTablePatterns() { return excludeField.getText().trim(); }
    /**
     * A null argument leaves the field unchanged; an empty string clears it and refilters the
     * table list.
     */
    public void setExcludeTablePatterns(String patterns) { if (patterns != null) excludeField.setText(patterns); }

    /**
     * Builds the full selected list just to test whether it is empty, so hidden selected tables
     * also count.
     */
    public boolean hasSelectedTables() { return !getSelectedTables().isEmpty(); }

    // --- applySettings overloads ---
    public void applySettings(ConflictMode mode,
                              boolean struct,
                              boolean data,
                              boolean views,
                              boolean seqs,
                              boolean trigs,
                              List<String> tableNames) {
        // Older overload: routines default to true, and no exclude patterns or per-category name
        // lists are given.
        applySettings(mode, struct, data, views, seqs, trigs, true, tableNames, null);
    }

    public void applySettings(ConflictMode mode,
            boolean struct,
            boolean data,
            boolean views,
            boolean seqs,
            boolean trigs,
            List<String> tableNames,
            String excludePatterns) {
        // Adds exclude patterns; routines still default to true.
        applySettings(mode, struct, data, views, seqs, trigs, true, tableNames, excludePatterns);
    }

    public void applySettings(ConflictMode mode,
            boolean struct,
            boolean data,
            boolean views,
            boolean seqs,
            boolean trigs,
            boolean routines,
            List<String> tableNames,
            String excludePatterns) {
        // The empty lists mean no views, sequences, triggers or routines are remembered, so those
        // rows all start selected when fetched.
        applySettings(mode, struct, data, views, seqs, trigs, routines, tableNames, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), excludePatterns);
    }

    /**
     * Full form: it applies scope and conflict mode, replaces all remembered name sets, then
     * re-ticks any rows already loaded. Calling it before a fetch only stores the sets; calling it
     * after re-applies them to the current rows.
     */
    public void applySettings(ConflictMode mode,
                              boolean struct,
                              boolean data,
                              boolean views,
                              boolean seqs,
                              boolean trigs,
                              boolean routines,
                              List<String> tableNames,
                              List<String> selViews,
                              List<String> selSeqs,
                              List<String> selTrigs,
                              List<String> selRouts,
                              String excludePatterns) {
        // Each setter fires the scope listeners, so a false views, sequences, triggers or routines
        // flag clears that category's ticks before the profile loop below runs.
        copyStructureCheck.setSelected(struct);
        if (mode != null) {
            strategyScopeCard.setConflictMode(mode);
        }
        copyDataCheck.setSelected(data);
        copyViewsCheck.setSelected(views);
        copySequencesCheck.setSelected(seqs);
        copyTriggersCheck.setSelected(trigs);
        copyRoutinesCheck.setSelected(routines);

        // Blank or null patterns keep the field's current text instead of clearing it.
        if (excludePatterns != null && !excludePatterns.trim().isEmpty()) {
            excludeField.setText(excludePatterns);
        }

        // Old sets are wiped first, so a profile without, say, trigger names does not keep
        // triggers from a previous profile.
        profileSelectedTables.clear();
        profileSelectedViews.clear();
        profileSelectedSequences.clear();
        profileSelectedTriggers.clear();
        profileSelectedRoutines.clear();
        hasProfileSelections = false;

        // hasProfileSelections turns true as soon as any list is non-empty, and it enables the
        // profile checks in the two helpers below.
        if (tableNames != null && !tableNames.isEmpty()) {
            profileSelectedTables.addAll(tableNames);
            hasProfileSelections = true;
        }
        if (selViews != null && !selViews.isEmpty()) {
            profileSelectedViews.addAll(selViews);
            hasProfileSelections = true;
        }
        if (selSeqs != null && !selSeqs.isEmpty()) {
            profileSelectedSequences.addAll(selSeqs);
            hasProfileSelections = true;
        }
        if (selTrigs != null && !selTrigs.isEmpty()) {
            profileSelectedTriggers.addAll(selTrigs);
            hasProfileSelections = true;
        }
        if (selRouts != null && !selRouts.isEmpty()) {
            profileSelectedRoutines.addAll(selRouts);
            hasProfileSelections = true;
        }

        // Rows already loaded are re-ticked from the new sets; a category whose set stays empty
        // gets every row ticked, unless its scope flag is off, which leaves its rows unticked.
        if (!tableItems.isEmpty()) {
            for (TableRowItem item : tableItems) {
                item.setSelected(isTableSelectedInProfile(item.getMetadata().getTableName()));
            }
        }
        if (!viewItems.isEmpty()) {
            for (SimpleObjectItem item : viewItems) {
                item.setSelected(views && isObjectSelectedInProfile(item.getName(), profileSelectedViews));
            }
        }
        if (!sequenceItems.isEmpty()) {
            for (SimpleObjectItem item : sequenceItems) {
                item.setSelected(seqs && isObjectSelectedInProfile(item.getName(), profileSelectedSequences));
            }
        }
        if (!triggerItems.isEmpty()) {
            for (SimpleObjectItem item : triggerItems) {
                item.setSelected(trigs && isObjectSelectedInProfile(item.getName(), profileSelectedTriggers));
            }
        }
        if (!routineItems.isEmpty()) {
            for (SimpleObjectItem item : routineItems) {
                item.setSelected(routines && isObjectSelectedInProfile(item.getName(), profileSelectedRoutines));
            }
        }
        // A final explicit recount, since several counter updates above may have been skipped or
        // made partially.
        updateTableCounters();
        updateGlobalCounters();
    }

    /**
     * Returns true when there is no profile or no table names in it, so every table starts ticked.
     * Otherwise it tries an exact lookup, then a case-insensitive scan: a profile entry "Orders"
     * matches table ORDERS.
     */
    private boolean isTableSelectedInProfile(String tableName) {
        // This empty-set rule means a profile that lists only views still leaves every table
        // ticked.
        if (!hasProfileSelections || profileSelectedTables.isEmpty()) return true;
        // The hash lookup handles the common exact match in constant time before the linear
        // case-insensitive scan.
        if (profileSelectedTables.contains(tableName)) return true;
        for (String pt : profileSelectedTables) {
            if (pt.equalsIgnoreCase(tableName)) return true;
        }
        return false;
    }

    /**
     * Same rule as isTableSelectedInProfile, for whichever category set is passed in; an empty set
     * ticks every row.
     */
    private boolean isObjectSelectedInProfile(String name, java.util.Set<String> profileSet) {
        if (!hasProfileSelections || profileSet.isEmpty()) return true;
        if (profileSet.contains(name)) return true;
        for (String ps : profileSet) {
            if (ps.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Logs and shows a console warning for each profile table not present among the fetched rows;
     * it does not change any selection.
     */
    private void checkMissingProfileTables() {
        if (!hasProfileSelections || profileSelectedTables.isEmpty()) return;
        // Names on both sides are upper-cased, so profile entry "orders" is found when the fetch
        // returned ORDERS.
        java.util.Set<String> discovered = tableItems.stream()
                .map(item -> item.getMetadata().getTableName().toUpperCase())
                .collect(java.util.stream.Collectors.toSet());
        // One warning is written per missing name, using the name as it appears in the profile.
        for (String profileTable : profileSelectedTables) {
            if (!discovered.contains(profileTable.toUpperCase())) {
                logger.warn("[PROFILE] Table '{}' from profile was not found in fetched schema", profileTable);
                ConsoleLogger.warn(String.format("Table '%s' specified in loaded profile was not found in current schema", profileTable));
            }
        }
    }

    /**
     * Replaces any earlier help callback; passing null makes the help button do nothing.
     */
    public void setOnHelpRequested(Runnable r) { this.onHelpRequested = r; }
}
