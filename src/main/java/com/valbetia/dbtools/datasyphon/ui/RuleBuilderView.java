/*
 * Provides an editor for filter rule conditions, a live table of per-table generated SQL, and a
 * background dry run that counts matching rows. Each editor action changes conditionsList and then
 * refreshes the counters and buttons. Most actions also call refreshPreview, which turns the
 * current UI state into a FilterRuleProfile and runs it through a RuleEngine for every selected or
 * loaded table. The results go into previewList, which the preview table shows through a search
 * filter. runDryRun reads those rows on virtual threads and sends counts back to the FX thread
 * with Platform.runLater. dryRunCancelled is the flag of the latest run, shared between the UI and
 * that run's workers, and refreshPreview always cancels a running dry run before it rebuilds the
 * rows.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.core.rule.RuleEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advanced Filter Rule Builder UI View.
 * Provides a dynamic conditions editor, strategy selection,
 * and a SQL preview panel with dry-run record counts.
 */
public class RuleBuilderView extends VBox {

    private static final Logger logger = LoggerFactory.getLogger(RuleBuilderView.class);

    /**
     * Editable, observable copy of one RuleCondition shown as a row of the condition table. The
     * table columns bind directly to its properties, so a change made through updateFrom or the
     * enabled checkbox shows up without rebuilding the list.
     */
    public static class ConditionItem {
        private final javafx.beans.property.BooleanProperty enabled;
        private final javafx.beans.property.StringProperty columnName;
        private final javafx.beans.property.ObjectProperty<RuleCondition.Operator> operator;
        private final javafx.beans.property.StringProperty value;
        private final javafx.beans.property.IntegerProperty priority;
        private final javafx.beans.property.BooleanProperty expression;

        /**
         * Each property first gets a fixed default and is then overwritten from cond, so the
         * resulting state comes entirely from cond, and cond must be non-null.
         */
        public ConditionItem(RuleCondition cond) {
            this.enabled = new javafx.beans.property.SimpleBooleanProperty(true);
            this.columnName = new javafx.beans.property.SimpleStringProperty("RECV_NO");
            this.operator = new javafx.beans.property.SimpleObjectProperty<>(RuleCondition.Operator.LIKE);
            this.value = new javafx.beans.property.SimpleStringProperty("%/2026%");
            this.priority = new javafx.beans.property.SimpleIntegerProperty(1);
            this.expression = new javafx.beans.property.SimpleBooleanProperty(false);
            this.enabled.set(cond.isEnabled());
            this.columnName.set(cond.getColumnName());
            this.operator.set(cond.getOperator());
            this.value.set(cond.getValue());
            this.priority.set(cond.getPriority());
            this.expression.set(cond.isExpression());
        }

        /**
         * Overwrites all six properties in place, so the item keeps its identity in conditionsList
         * and its enabled listener stays attached.
         */
        public void updateFrom(RuleCondition cond) {
            enabled.set(cond.isEnabled());
            columnName.set(cond.getColumnName());
            operator.set(cond.getOperator());
            value.set(cond.getValue());
            priority.set(cond.getPriority());
            expression.set(cond.isExpression());
        }

        /**
         * Builds a new RuleCondition from the current property values on every call, so later
         * edits to this item do not affect a model returned earlier.
         */
        public RuleCondition toModel() {
            RuleCondition c = new RuleCondition(columnName.get(), operator.get(), value.get(), priority.get(),
                    expression.get());
            c.setEnabled(enabled.get());
            return c;
        }

        // Property getters for JavaFX TableColumn factories
        public javafx.beans.property.BooleanProperty enabledProperty() { return enabled; }
        public javafx.beans.property.StringProperty columnNameProperty() { return columnName; }
        public javafx.beans.property.ObjectProperty<RuleCondition.Operator> operatorProperty() { return operator; }
        public javafx.beans.property.StringProperty valueProperty() { return value; }
        public javafx.beans.property.IntegerProperty priorityProperty() { return priority; }
        public javafx.beans.property.BooleanProperty expressionProperty() { return expression; }
    }

    /**
     * One preview-table row: the table name, the engine's match reason, the generated query text
     * and a dry-run count.
     */
    public static class PreviewRow {
        private final javafx.beans.property.StringProperty tableName;
        private final javafx.beans.property.StringProperty matchedReason;
        private final javafx.beans.property.StringProperty generatedQuery;
        private final javafx.beans.property.SimpleLongProperty dryRunCount;

        public PreviewRow(String tableName, String reason, String query) {
            this.tableName = new javafx.beans.property.SimpleStringProperty(tableName);
            this.matchedReason = new javafx.beans.property.SimpleStringProperty(reason);
            this.generatedQuery = new javafx.beans.property.SimpleStringProperty(query);
            // The count holds either a real row count (zero or more) or one of three markers read
            // by the dry-run cell: -1 shows "-" (not counted yet), -3 shows "Counting..." and -2
            // shows "Error". A new row always starts at -1.
            this.dryRunCount = new javafx.beans.property.SimpleLongProperty(-1);
        }

        // Property getters for JavaFX TableColumn factories
        public javafx.beans.property.StringProperty tableNameProperty() { return tableName; }
        public javafx.beans.property.StringProperty matchedReasonProperty() { return matchedReason; }
        public javafx.beans.property.StringProperty generatedQueryProperty() { return generatedQuery; }
        public javafx.beans.property.SimpleLongProperty dryRunCountProperty() { return dryRunCount; }

        public long getDryRunCount() { return dryRunCount.get(); }
        public void setDryRunCount(long cnt) { dryRunCount.set(cnt); }
    }

    /**
     * Backing list of the condition table; its order is the order in which conditions are written
     * into the profile and the order that priorities are renumbered from.
     */
    private final ObservableList<ConditionItem> conditionsList = FXCollections.observableArrayList();
    private final TableView<ConditionItem> conditionTable = new TableView<>();

    /**
     * The AND and OR radios share this group, so exactly one of them is selected;
     * buildProfileFromUI reads andRadio to choose the combine operator.
     */
    private final ToggleGroup operatorGroup = new ToggleGroup();
    private final RadioButton andRadio = new RadioButton();
    private final RadioButton orRadio = new RadioButton();
    /**
     * Read only when a profile is built; toggling it does not refresh the preview by itself.
     */
    private final CheckBox fallbackCopyAllCheck = new CheckBox();

    private final ObservableList<PreviewRow> previewList = FXCollections.observableArrayList();
    /**
     * Wraps previewList with a search predicate that applyPreviewFilter swaps. The predicate
     * survives previewList being cleared and refilled, so a search term stays applied across
     * refreshes. Copy-all and export read previewList directly and so ignore the search.
     */
    private final javafx.collections.transformation.FilteredList<PreviewRow> filteredPreviewList = new javafx.collections.transformation.FilteredList<>(
            previewList, p -> true);
    private final TableView<PreviewRow> previewTable = new TableView<>();

    private final Label totalRulesBadge = new Label();
    private final Label activeRulesBadge = new Label();
    private final Label matchedBadge = new Label();
    private final TextField previewSearchField = new TextField();

    /**
     * These buttons are created inside the card builders, so they are null until those run; every
     * use below checks for null first.
     */
    private javafx.scene.control.Button editBtn;
    private javafx.scene.control.Button delBtn;
    private javafx.scene.control.Button moveUpBtn;
    private javafx.scene.control.Button moveDownBtn;
    private javafx.scene.control.Button dryRunBtn;
    private javafx.scene.control.Button cancelDryRunBtn;

    // Dry-Run progress UI
    private javafx.scene.control.ProgressBar dryRunProgressBar;
    private javafx.scene.control.Label dryRunStatusLabel;
    private javafx.scene.control.Label dryRunTotalBadge;
    /**
     * Replaced by runDryRun with a fresh flag for each run and set by cancelDryRun, on the FX
     * thread, and read by that run's controller and worker threads, so it must be atomic. A run
     * keeps its own flag, so a cancelled run stays cancelled when a new one starts.
     */
    private java.util.concurrent.atomic.AtomicBoolean dryRunCancelled = new java.util.concurrent.atomic.AtomicBoolean(
            false);
    /**
     * The controller thread of the latest dry run; cancelDryRun interrupts it if it is still
     * alive.
     */
    private Thread dryRunThread;

    /**
     * Source of the database type for the preview dialect and of the source connection config used
     * for the schema name and dry-run connections.
     */
    private final ConnectionView connectionView;
    private final SchemaSelectionView schemaView;

    // Callback invoked when the user clicks the Help button
    private java.lang.Runnable onHelpRequested;

    /**
     * Builds both cards, loads the default template's conditions and sets initial button and badge
     * states. The preview stays empty until the user presses Preview or toggles a condition,
     * because refreshPreview is not called here.
     */
    public RuleBuilderView(ConnectionView connectionView, SchemaSelectionView schemaView) {
        this.connectionView = connectionView;
        this.schemaView = schemaView;
        setSpacing(0);
        setPadding(new Insets(10));
        setFillWidth(true);
        VBox.setVgrow(this, Priority.ALWAYS);

        FilterRuleProfile defaultProfile = FilterRuleProfile.createDefaultTemplate();
        for (RuleCondition c : defaultProfile.getConditions()) {
            ConditionItem item = new ConditionItem(c);
            // Toggling a row's checkbox writes straight into this property through the checkbox
            // cell, so this listener keeps the active counter and the SQL preview in step. Because
            // it calls refreshPreview, the toggle also cancels any running dry run.
            item.enabledProperty().addListener((obs, oldV, newV) -> {
                updateRuleCounters();
                refreshPreview();
            });
            conditionsList.add(item);
        }

        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        VBox.setVgrow(splitPane, Priority.ALWAYS);

        VBox ruleCard = createRuleEditorCard(splitPane);
        VBox previewCard = createPreviewCard();

        splitPane.getItems().addAll(ruleCard, previewCard);
        // Deferred with runLater so the divider is set after construction finishes; the editor
        // card then gets about 42% of the split height.
        javafx.application.Platform.runLater(() -> splitPane.setDividerPositions(0.42));

        getChildren().add(splitPane);

        // The buttons exist at this point because createRuleEditorCard has already run. With
        // nothing selected, edit, delete and both move buttons start disabled, and the matched
        // badge shows zero of zero.
        updateActionButtons();
        updateRuleCounters();
        updateMatchedBadge(0, 0);

        // Listen to live language change to update dynamic text labels
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.localeProperty().addListener((obs, oldV, newV) -> {
            // The counter texts and the search prompt are set with I18n.get rather than bound, so
            // they must be recomputed by hand when the locale changes.
            updateRuleCounters();
            previewSearchField.setPromptText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.search.placeholder"));
        });
    }

    /**
     * Lays out the strategy row (AND/OR, fallback, counters, help) and the action row above the
     * condition table. It wires each button to its action method and, as a side effect, fills in
     * the editBtn, delBtn and move button fields.
     */
    private VBox createRuleEditorCard(SplitPane splitPane) {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));
        // The card never shrinks below 35% of the split pane height; for an 800 px pane that is
        // 280 px.
        card.minHeightProperty().bind(splitPane.heightProperty().multiply(0.35));

        // Row 1: Combine Operator & Fallback strategy Toggles + Badges + Helper Button
        HBox strategyRow = new HBox(12);
        strategyRow.setAlignment(Pos.CENTER_LEFT);

        HBox opBox = new HBox(8);
        opBox.setAlignment(Pos.CENTER_LEFT);
        FontIcon opIcon = new FontIcon(Feather.GIT_MERGE);
        opIcon.getStyleClass().add("text-muted");
        Label combineLbl = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(combineLbl, "rule.combine.label");
        combineLbl.getStyleClass().addAll("text-bold", "text-muted");

        andRadio.setToggleGroup(operatorGroup);
        orRadio.setToggleGroup(operatorGroup);
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(andRadio, "rule.op.and");
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(orRadio, "rule.op.or");
        andRadio.setSelected(true);

        // Only logs the change; the selected operator takes effect the next time a profile is
        // built, for example by Preview.
        operatorGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Filter Rule combine operator set to: {}",
                    andRadio.isSelected() ? "AND" : "OR");
        });
        opBox.getChildren().addAll(opIcon, combineLbl, andRadio, orRadio);

        javafx.scene.control.Separator stratSep = new javafx.scene.control.Separator(
                javafx.geometry.Orientation.VERTICAL);

        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(fallbackCopyAllCheck, "rule.fallback.check");
        fallbackCopyAllCheck.setSelected(true);
        fallbackCopyAllCheck.getStyleClass().add("text-bold");
        // Also only logs; the fallback choice is read in buildProfileFromUI.
        fallbackCopyAllCheck.setOnAction(e -> {
            logger.info("[ACTION] Toggle Fallback Copy All: {}", fallbackCopyAllCheck.isSelected());
        });

        Region stratSpacer = new Region();
        HBox.setHgrow(stratSpacer, Priority.ALWAYS);

        totalRulesBadge.getStyleClass().addAll("text-small", "text-muted");
        activeRulesBadge.getStyleClass().addAll("text-small", "text-bold");
        activeRulesBadge.setStyle("-fx-text-fill: -color-accent-fg;");

        HBox badgeBox = new HBox(12, totalRulesBadge, activeRulesBadge);
        badgeBox.setAlignment(Pos.CENTER_RIGHT);

        // Help Button in Rule Builder Header
        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined", "small");
        helpBtn.setStyle("-fx-padding: 3px 7px;");
        helpBtn.setTooltip(new javafx.scene.control.Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        // When no callback has been registered through setOnHelpRequested, clicking does nothing.
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        strategyRow.getChildren().addAll(opBox, stratSep, fallbackCopyAllCheck, stratSpacer, badgeBox, helpBtn);

        // Row 2: Editor Actions
        HBox actionRow = new HBox(8);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        Button addBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(addBtn, "rule.add.btn");
        addBtn.setGraphic(new FontIcon(Feather.PLUS));
        addBtn.getStyleClass().addAll("small", "button-outlined", "success");
        addBtn.setOnAction(e -> addCondition());

        editBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(editBtn, "rule.edit.btn");
        editBtn.setGraphic(new FontIcon(Feather.EDIT_2));
        editBtn.getStyleClass().addAll("small", "button-outlined", "accent");
        editBtn.setOnAction(e -> editSelectedCondition());

        delBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(delBtn, "rule.del.btn");
        delBtn.setGraphic(new FontIcon(Feather.TRASH_2));
        delBtn.getStyleClass().addAll("small", "button-outlined", "danger");
        delBtn.setOnAction(e -> deleteCondition());

        Button clearBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(clearBtn, "rule.clear.btn");
        clearBtn.setGraphic(new FontIcon(Feather.X_CIRCLE));
        clearBtn.getStyleClass().addAll("small", "button-outlined");
        clearBtn.setOnAction(e -> clearConditions());

        javafx.scene.control.Separator actSep1 = new javafx.scene.control.Separator(
                javafx.geometry.Orientation.VERTICAL);

        moveUpBtn = new Button("", new FontIcon(Feather.CHEVRON_UP));
        moveUpBtn.getStyleClass().addAll("small", "button-icon");
        javafx.scene.control.Tooltip moveUpTip = new javafx.scene.control.Tooltip();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(moveUpTip, "rule.move_up.tooltip");
        moveUpTip.setShowDelay(Duration.millis(150));
        moveUpBtn.setTooltip(moveUpTip);
        // -1 moves the selected row one place up and +1 one place down; moveCondition ignores a
        // move past either end.
        moveUpBtn.setOnAction(e -> moveCondition(-1));

        moveDownBtn = new Button("", new FontIcon(Feather.CHEVRON_DOWN));
        moveDownBtn.getStyleClass().addAll("small", "button-icon");
        javafx.scene.control.Tooltip moveDownTip = new javafx.scene.control.Tooltip();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(moveDownTip, "rule.move_down.tooltip");
        moveDownTip.setShowDelay(Duration.millis(150));
        moveDownBtn.setTooltip(moveDownTip);
        moveDownBtn.setOnAction(e -> moveCondition(1));

        Region actSpacer = new Region();
        HBox.setHgrow(actSpacer, Priority.ALWAYS);

        Button previewBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(previewBtn, "rule.preview.btn");
        previewBtn.setGraphic(new FontIcon(Feather.PLAY));
        previewBtn.getStyleClass().addAll("small", "accent");
        // Rebuilds the preview from the current rules and also resets any dry-run state.
        previewBtn.setOnAction(e -> refreshPreview());

        actionRow.getChildren().addAll(
                addBtn, editBtn, delBtn, clearBtn, actSep1, moveUpBtn, moveDownBtn, actSpacer, previewBtn);

        // Must run before the table is added to the card so that its columns, row factory and
        // selection listener are in place.
        setupConditionTable();
        VBox.setVgrow(conditionTable, Priority.ALWAYS);

        card.getChildren().addAll(strategyRow, actionRow, conditionTable);
        return card;
    }

    /**
     * Sets up the condition table. Only the enabled column is editable in place; every other field
     * changes through the edit dialog, opened by the Edit button or by a double-click.
     */
    @SuppressWarnings("unchecked")
    private void setupConditionTable() {
        conditionTable.setItems(conditionsList);
        conditionTable.setEditable(true);
        conditionTable.getStyleClass().add("compact-table");
        Label condPlaceholder = new Label();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(condPlaceholder, "rule.table.empty");
        conditionTable.setPlaceholder(condPlaceholder);

        // 1. Enabled Checkbox
        TableColumn<ConditionItem, Boolean> enCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(enCol, "rule.col.enabled");
        enCol.setCellValueFactory(f -> f.getValue().enabledProperty());
        // The checkbox cell writes directly into enabledProperty, which fires the listener
        // attached when the item was created.
        enCol.setCellFactory(javafx.scene.control.cell.CheckBoxTableCell.forTableColumn(enCol));
        enCol.setEditable(true);
        enCol.setPrefWidth(65);

        // 2. Column Name
        TableColumn<ConditionItem, String> colNameCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(colNameCol, "rule.col.column_name");
        colNameCol.setCellValueFactory(f -> f.getValue().columnNameProperty());
        colNameCol.setEditable(false);
        colNameCol.setPrefWidth(200);

        // 3. Operator
        TableColumn<ConditionItem, RuleCondition.Operator> opCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(opCol, "rule.col.operator");
        opCol.setCellValueFactory(f -> f.getValue().operatorProperty());
        opCol.setCellFactory(col -> new TableCell<ConditionItem, RuleCondition.Operator>() {
            @Override
            protected void updateItem(RuleCondition.Operator item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Shows the operator enum's toString text; a null operator gives an empty
                    // cell.
                    setText(item.toString());
                }
            }
        });
        opCol.setEditable(false);
        opCol.setPrefWidth(180);

        // 4. Value
        TableColumn<ConditionItem, String> valCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(valCol, "rule.col.value");
        valCol.setCellValueFactory(f -> f.getValue().valueProperty());
        valCol.setEditable(false);
        valCol.setPrefWidth(220);

        // 5. Expression mode badge
        TableColumn<ConditionItem, Boolean> exprCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(exprCol, "rule.col.expression");
        exprCol.setCellValueFactory(f -> f.getValue().expressionProperty());
        // Replaces the boolean with a coloured badge: EXPR when the value is an expression,
        // LITERAL otherwise. A new Label is created on every cell update.
        exprCol.setCellFactory(col -> new TableCell<ConditionItem, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (item) {
                        Label badge = new Label("EXPR");
                        badge.setStyle(
                                "-fx-background-color: rgba(16, 185, 129, 0.2); -fx-text-fill: #10b981; -fx-padding: 2px 6px; -fx-background-radius: 4px; -fx-font-size: 10px; -fx-font-weight: bold;");
                        setGraphic(badge);
                        setText(null);
                    } else {
                        Label badge = new Label("LITERAL");
                        badge.setStyle(
                                "-fx-background-color: rgba(148, 163, 184, 0.15); -fx-text-fill: #94a3b8; -fx-padding: 2px 6px; -fx-background-radius: 4px; -fx-font-size: 10px;");
                        setGraphic(badge);
                        setText(null);
                    }
                }
            }
        });
        exprCol.setEditable(false);
        exprCol.setPrefWidth(85);

        // 6. Priority
        TableColumn<ConditionItem, Integer> prioCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(prioCol, "rule.col.priority");
        // asObject turns the IntegerProperty into the ObjectProperty<Integer> that a TableColumn
        // value factory needs.
        prioCol.setCellValueFactory(f -> f.getValue().priorityProperty().asObject());
        prioCol.setCellFactory(col -> new TableCell<ConditionItem, Integer>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.valueOf(item));
                    setStyle(
                            "-fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-font-family: monospace;");
                }
            }
        });
        prioCol.setEditable(false);
        prioCol.setPrefWidth(100);

        // 7. Index Column (like #) at leftmost
        TableColumn<ConditionItem, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(52);
        indexCol.setMaxWidth(65);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        indexCol.setCellFactory(col -> new TableCell<ConditionItem, Void>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    // getIndex is zero-based, so the first row shows 1.
                    setText(String.valueOf(getIndex() + 1));
                    setStyle(
                            "-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });

        conditionTable.getColumns().addAll(indexCol, enCol, colNameCol, opCol, valCol, exprCol, prioCol);

        // Double-click to open edit dialog for any row
        conditionTable.setRowFactory(tv -> {
            javafx.scene.control.TableRow<ConditionItem> row = new javafx.scene.control.TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    ConditionItem item = row.getItem();
                    if (item != null) {
                        editCondition(item);
                    }
                }
            });
            return row;
        });

        // Adjust button states when selected index changes
        conditionTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldV, newV) -> {
            updateActionButtons();
        });
    }

    /**
     * Builds the preview header (search, matched badge, copy, export and dry-run buttons), a
     * dry-run progress row that stays hidden until a run starts, and the preview table.
     */
    private VBox createPreviewCard() {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));
        card.setMinHeight(140);
        VBox.setVgrow(card, Priority.ALWAYS);

        // Preview Header with search and actions
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        FontIcon prevIcon = new FontIcon(Feather.DATABASE);
        prevIcon.getStyleClass().add("text-muted");
        Label prevTitle = new Label();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(prevTitle, "rule.preview.title");
        prevTitle.getStyleClass().addAll("text-bold");
        prevTitle.setStyle("-fx-font-size: 13px;");

        previewSearchField.setPromptText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.search.placeholder"));
        previewSearchField.setPrefWidth(200);

        javafx.scene.control.Button clearSearchBtn = new javafx.scene.control.Button("", new FontIcon(Feather.X));
        clearSearchBtn.getStyleClass().addAll("small", "button-icon");
        // Binding managed as well as visible means the clear button takes no space while the
        // search field is empty.
        clearSearchBtn.visibleProperty().bind(previewSearchField.textProperty().isNotEmpty());
        clearSearchBtn.managedProperty().bind(previewSearchField.textProperty().isNotEmpty());
        clearSearchBtn.setOnAction(e -> previewSearchField.clear());

        FontIcon searchIcon = new FontIcon(Feather.SEARCH);
        searchIcon.getStyleClass().add("text-muted");
        HBox searchBox = new HBox(4, searchIcon, previewSearchField, clearSearchBtn);
        searchBox.setAlignment(Pos.CENTER_LEFT);

        // The filter is re-applied on every keystroke, including when the clear button empties the
        // field.
        previewSearchField.textProperty().addListener((obs, oldV, newV) -> {
            applyPreviewFilter(newV);
        });

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        matchedBadge.getStyleClass().addAll("text-small", "text-muted");

        Button copySqlBtn = new Button();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(copySqlBtn, "rule.preview.btn.copy");
        copySqlBtn.setGraphic(new FontIcon(Feather.COPY));
        copySqlBtn.getStyleClass().addAll("small", "button-outlined");
        // Copies the selected row's query, or every row's query when nothing is selected.
        copySqlBtn.setOnAction(e -> copySelectedOrAllSql());

        Button exportSqlBtn = new Button();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(exportSqlBtn, "rule.preview.btn.export");
        exportSqlBtn.setGraphic(new FontIcon(Feather.DOWNLOAD));
        exportSqlBtn.getStyleClass().addAll("small", "button-outlined");
        exportSqlBtn.setOnAction(e -> exportSqlToFile());

        dryRunBtn = new Button();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(dryRunBtn, "rule.preview.btn.dry_run");
        dryRunBtn.setGraphic(new FontIcon(Feather.PLAY_CIRCLE));
        dryRunBtn.getStyleClass().addAll("small", "button-outlined", "success");
        dryRunBtn.setOnAction(e -> runDryRun());

        cancelDryRunBtn = new Button();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(cancelDryRunBtn, "rule.preview.btn.cancel_dry_run");
        cancelDryRunBtn.setGraphic(new FontIcon(Feather.X_CIRCLE));
        cancelDryRunBtn.getStyleClass().addAll("small", "danger");
        // Hidden and unmanaged until runDryRun shows it; cancelDryRun and the end of a run hide it
        // again.
        cancelDryRunBtn.setVisible(false);
        cancelDryRunBtn.setManaged(false);
        cancelDryRunBtn.setOnAction(e -> cancelDryRun());

        header.getChildren().addAll(prevIcon, prevTitle, searchBox, headerSpacer, matchedBadge, copySqlBtn,
                exportSqlBtn, dryRunBtn, cancelDryRunBtn);

        // ── Dry-Run Progress Bar (hidden by default) ──
        javafx.scene.layout.HBox dryRunBar = new javafx.scene.layout.HBox(10);
        dryRunBar.setAlignment(Pos.CENTER_LEFT);
        dryRunProgressBar = new javafx.scene.control.ProgressBar(0.0);
        dryRunProgressBar.setPrefWidth(160);
        dryRunProgressBar.setVisible(false);
        dryRunProgressBar.setManaged(false);

        dryRunStatusLabel = new javafx.scene.control.Label();
        dryRunStatusLabel.getStyleClass().addAll("text-small", "text-muted");
        dryRunStatusLabel.setVisible(false);
        dryRunStatusLabel.setManaged(false);

        dryRunTotalBadge = new javafx.scene.control.Label();
        dryRunTotalBadge.getStyleClass().addAll("text-small", "text-bold");
        dryRunTotalBadge.setStyle("-fx-text-fill: -color-accent-fg;");
        dryRunTotalBadge.setVisible(false);
        dryRunTotalBadge.setManaged(false);

        Region dryRunSpacer = new Region();
        HBox.setHgrow(dryRunSpacer, Priority.ALWAYS);

        dryRunBar.getChildren().addAll(dryRunProgressBar, dryRunStatusLabel, dryRunSpacer, dryRunTotalBadge);

        setupPreviewTable();
        VBox.setVgrow(previewTable, Priority.ALWAYS);

        card.getChildren().addAll(header, dryRunBar, previewTable);
        return card;
    }

    /**
     * Sets up the preview table over the filtered list, with monospace name and query cells, a
     * dry-run count cell that decodes the count markers, and a right-click menu for copying.
     */
    @SuppressWarnings("unchecked")
    private void setupPreviewTable() {
        // The table shows filteredPreviewList, so the row numbers and selection refer to visible
        // rows only.
        previewTable.setItems(filteredPreviewList);
        previewTable.getStyleClass().add("compact-table");
        Label prevPlaceholder = new Label();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(prevPlaceholder, "rule.preview.empty");
        previewTable.setPlaceholder(prevPlaceholder);

        // Table Name
        TableColumn<PreviewRow, String> nameCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(nameCol, "rule.preview.col.table");
        nameCol.setCellValueFactory(f -> f.getValue().tableNameProperty());
        nameCol.setCellFactory(col -> new TableCell<PreviewRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-font-weight: bold;");
                }
            }
        });
        nameCol.setPrefWidth(200);

        // Match Reason
        TableColumn<PreviewRow, String> reasonCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(reasonCol, "rule.preview.col.reason");
        reasonCol.setCellValueFactory(f -> f.getValue().matchedReasonProperty());
        reasonCol.setPrefWidth(180);

        // Generated Query
        TableColumn<PreviewRow, String> qCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(qCol, "rule.preview.col.query");
        qCol.setCellValueFactory(f -> f.getValue().generatedQueryProperty());
        qCol.setCellFactory(col -> new TableCell<PreviewRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-accent-fg;");
                }
            }
        });
        qCol.setPrefWidth(480);

        // Dry-Run Record Count Column
        TableColumn<PreviewRow, Number> dryRunCol = new TableColumn<>();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(dryRunCol, "rule.preview.col.dry_run");
        dryRunCol.setCellValueFactory(f -> f.getValue().dryRunCountProperty());
        // Turns the stored count into display text: the three negative markers become "-",
        // "Counting..." or "Error", and a value of zero or more becomes a formatted count.
        dryRunCol.setCellFactory(col -> new TableCell<PreviewRow, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    long val = item.longValue();
                    if (val == -1) {
                        setText("-");
                        setStyle("-fx-alignment: CENTER_RIGHT; -fx-text-fill: -color-fg-muted;");
                    } else if (val == -3) {
                        setText("Counting...");
                        setStyle(
                                "-fx-alignment: CENTER_RIGHT; -fx-text-fill: -color-warning-fg; -fx-font-style: italic;");
                    } else if (val == -2) {
                        setText("Error");
                        setStyle(
                                "-fx-alignment: CENTER_RIGHT; -fx-text-fill: -color-danger-fg; -fx-font-weight: bold;");
                    } else {
                        // Skipped tables are set to 0 by runDryRun, so this check on the "-- Skip"
                        // query prefix shows them as "-" instead of a real zero.
                        PreviewRow row = getTableRow() != null ? getTableRow().getItem() : null;
                        if (row != null && row.generatedQueryProperty().get() != null
                                && row.generatedQueryProperty().get().startsWith("-- Skip")) {
                            setText("-");
                            setStyle("-fx-alignment: CENTER_RIGHT; -fx-text-fill: -color-fg-muted;");
                        } else {
                            // Groups digits by the default locale; in an English locale 1234567
                            // shows as "1,234,567".
                            setText(String.format("%,d", val));
                            setStyle(
                                    "-fx-alignment: CENTER_RIGHT; -fx-font-family: monospace; -fx-text-fill: -color-success-fg; -fx-font-weight: bold;");
                        }
                    }
                }
            }
        });
        dryRunCol.setPrefWidth(130);

        // Index Column (like #) at leftmost
        TableColumn<PreviewRow, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(48);
        indexCol.setMaxWidth(60);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        indexCol.setCellFactory(col -> new TableCell<PreviewRow, Void>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    // Position within the filtered view, starting at 1; a search therefore
                    // renumbers the visible rows.
                    setText(String.valueOf(getIndex() + 1));
                    setStyle(
                            "-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });

        previewTable.getColumns().addAll(indexCol, nameCol, reasonCol, qCol, dryRunCol);

        // Context menu on query item
        javafx.scene.control.ContextMenu contextMenu = new javafx.scene.control.ContextMenu();
        javafx.scene.control.MenuItem copyItem = new javafx.scene.control.MenuItem();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(copyItem, "rule.preview.btn.copy");
        copyItem.setGraphic(new FontIcon(Feather.COPY));
        copyItem.setOnAction(e -> copySelectedQuery());
        javafx.scene.control.MenuItem copyAllItem = new javafx.scene.control.MenuItem();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(copyAllItem, "rule.preview.btn.copy_all");
        copyAllItem.setGraphic(new FontIcon(Feather.COPY));
        copyAllItem.setOnAction(e -> copyAllQueries());
        contextMenu.getItems().addAll(copyItem, copyAllItem);
        previewTable.setContextMenu(contextMenu);
    }

    // --- Actions ---

    private void addCondition() {
        // The dialog's suggested priority is one past the current count, so with three conditions
        // it offers 4.
        int nextPriority = conditionsList.size() + 1;
        Optional<RuleCondition> opt = ConditionEditDialog.show(getScene().getWindow(), null, nextPriority);
        opt.ifPresent(cond -> {
            ConditionItem item = new ConditionItem(cond);
            // The same listener is attached wherever items are created, so a checkbox toggle
            // always updates counters and the preview.
            item.enabledProperty().addListener((obs, oldV, newV) -> {
                updateRuleCounters();
                refreshPreview();
            });
            conditionsList.add(item);
            conditionTable.getSelectionModel().select(item);
            // Renumbers every priority to its list position plus one, so the new item's priority
            // is its place in the list whatever the dialog returned.
            resequencePriorities();
            logger.info("[ACTION] Added new filter condition: {} (Total: {})", cond.getColumnName(),
                    conditionsList.size());
            updateActionButtons();
            updateRuleCounters();
            refreshPreview();
        });
    }

    private void editSelectedCondition() {
        ConditionItem sel = conditionTable.getSelectionModel().getSelectedItem();
        if (sel == null)
            return;
        editCondition(sel);
    }

    /**
     * Opens the dialog on a copy of the item's model and copies the result back in place only when
     * the user confirms; cancelling leaves the item unchanged.
     */
    private void editCondition(ConditionItem item) {
        RuleCondition currentModel = item.toModel();
        Optional<RuleCondition> opt = ConditionEditDialog.show(getScene().getWindow(), currentModel,
                item.priorityProperty().get());
        opt.ifPresent(updated -> {
            // The priority is taken as the dialog returned it; nothing is renumbered here, so it
            // stays as entered until the next add, delete or move renumbers the list.
            item.updateFrom(updated);
            logger.info("[ACTION] Updated filter condition: {}", updated.getColumnName());
            // Forces the cells to redraw so the badge and operator columns show the updated
            // values.
            conditionTable.refresh();
            updateRuleCounters();
            refreshPreview();
        });
    }

    private void deleteCondition() {
        ConditionItem sel = conditionTable.getSelectionModel().getSelectedItem();
        if (sel == null)
            return;
        // Removing by identity drops the selected item; the remaining items are then renumbered
        // 1..n so no gap is left.
        conditionsList.remove(sel);
        resequencePriorities();
        logger.info("[ACTION] Deleted filter condition: {} (Remaining: {})", sel.columnNameProperty().get(),
                conditionsList.size());
        updateActionButtons();
        updateRuleCounters();
        refreshPreview();
    }

    private void clearConditions() {
        if (conditionsList.isEmpty())
            return;
        // The list is emptied only when the user confirms with OK; closing or cancelling the
        // dialog keeps every condition.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.clear.confirm.title"));
        alert.setHeaderText(null);
            alert.setContentText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.clear.confirm.content"));
        com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);
        alert.showAndWait().ifPresent(res -> {
            if (res == ButtonType.OK) {
                conditionsList.clear();
                logger.info("[ACTION] Cleared all filter conditions");
                updateActionButtons();
                updateRuleCounters();
                refreshPreview();
            }
        });
    }

    /**
     * Moves the selected condition one place in the given direction. With three rows and the
     * middle one selected, a direction of -1 gives a target index of 0; a target outside 0..size-1
     * does nothing.
     */
    private void moveCondition(int direction) {
        int selIdx = conditionTable.getSelectionModel().getSelectedIndex();
        if (selIdx < 0)
            return;
        int targetIdx = selIdx + direction;
        if (targetIdx < 0 || targetIdx >= conditionsList.size())
            return;

        // Removing first and inserting at the target swaps the item with its neighbour, because
        // the target is always next to the old index.
        ConditionItem item = conditionsList.remove(selIdx);
        conditionsList.add(targetIdx, item);

        // Update selection model
        conditionTable.getSelectionModel().select(targetIdx);

        // Reassign priority sequences in custom rule order
        resequencePriorities();
        logger.info("[ACTION] Moved condition [{}] to index {}", item.columnNameProperty().get(), targetIdx);
        updateActionButtons();
    }

    /**
     * Keeps each priority equal to its list position plus one, for example [3, 1, 2] becomes [1,
     * 2, 3] in the current row order.
     */
    private void resequencePriorities() {
        for (int i = 0; i < conditionsList.size(); i++) {
            conditionsList.get(i).priorityProperty().set(i + 1);
        }
    }

    /**
     * Sets button states from the selection. With three rows and index 2 selected, move down is
     * disabled (2 >= 3 - 1) and move up is enabled; with no selection (-1) all four are disabled.
     */
    private void updateActionButtons() {
        int selIdx = conditionTable.getSelectionModel().getSelectedIndex();
        int total = conditionsList.size();

        if (editBtn != null)
            editBtn.setDisable(selIdx < 0);
        if (delBtn != null)
            delBtn.setDisable(selIdx < 0);
        if (moveUpBtn != null)
            moveUpBtn.setDisable(selIdx <= 0);
        if (moveDownBtn != null)
            moveDownBtn.setDisable(selIdx < 0 || selIdx >= total - 1);
    }

    /**
     * The active counter counts only items whose enabled checkbox is ticked; both texts are
     * formatted through I18n with the counts as arguments.
     */
    private void updateRuleCounters() {
        long total = conditionsList.size();
        long active = conditionsList.stream().filter(c -> c.enabledProperty().get()).count();
        totalRulesBadge.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.stat.total", total));
        activeRulesBadge.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.stat.active", active));
    }

    private void updateMatchedBadge(int matched, int total) {
        matchedBadge.setText(
                com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.stat.matched", matched, total));
    }

    /**
     * A blank or null search shows every row. Otherwise the trimmed, lower-cased text must appear
     * in the table name, the reason or the query; for example "ord" matches a table named ORDERS.
     * Null fields never match.
     */
    private void applyPreviewFilter(String query) {
        if (query == null || query.isBlank()) {
            filteredPreviewList.setPredicate(p -> true);
        } else {
            String lower = query.trim().toLowerCase();
            filteredPreviewList.setPredicate(row -> {
                return (row.tableNameProperty().get() != null && row.tableNameProperty().get().toLowerCase().contains(lower)) ||
                       (row.matchedReasonProperty().get() != null && row.matchedReasonProperty().get().toLowerCase().contains(lower)) ||
                       (row.generatedQueryProperty().get() != null && row.generatedQueryProperty().get().toLowerCase().contains(lower));
            });
        }
    }

    /**
     * Falls back to all queries, so the button always copies something when the preview has rows.
     */
    private void copySelectedOrAllSql() {
        PreviewRow sel = previewTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            copyToClipboard(sel.generatedQueryProperty().get());
        } else {
            copyAllQueries();
        }
    }

    private void copySelectedQuery() {
        PreviewRow sel = previewTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            copyToClipboard(sel.generatedQueryProperty().get());
        }
    }

    /**
     * Builds one block per row in the form "-- Table: name (reason)", then the query followed by
     * ";", with the blocks joined by blank lines. It uses the full previewList, so rows hidden by
     * a search are included.
     */
    private void copyAllQueries() {
        if (previewList.isEmpty())
            return;
        String allSql = previewList.stream()
                .map(r -> String.format("-- Table: %s (%s)\n%s;\n",
                        r.tableNameProperty().get(), r.matchedReasonProperty().get(),
                        r.generatedQueryProperty().get()))
                .collect(Collectors.joining("\n"));
        copyToClipboard(allSql);
    }

    /**
     * Null or blank text is ignored, so the clipboard is never overwritten with nothing.
     */
    private void copyToClipboard(String text) {
        if (text == null || text.isBlank())
            return;
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        ConsoleLogger.info("Copied SQL query to clipboard");
    }

    private void exportSqlToFile() {
        if (previewList.isEmpty())
            return;
        // Nothing happens when the preview is empty or the user cancels the save dialog.
        FileChooser chooser = new FileChooser();
            chooser.setTitle(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.export.title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQL Script (*.sql)", "*.sql"));
        chooser.setInitialFileName("datasyphon_filter_queries.sql");
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            try {
                String allSql = previewList.stream()
                        .map(r -> String.format("-- Table: %s (%s)\n%s;\n",
                                r.tableNameProperty().get(), r.matchedReasonProperty().get(),
                                r.generatedQueryProperty().get()))
                        .collect(Collectors.joining("\n"));
                // Files.writeString writes UTF-8 and replaces the contents of an existing file;
                // the text matches what copy-all produces.
                java.nio.file.Files.writeString(file.toPath(), allSql);
                logger.info("[ACTION] Exported preview SQL to file: {}", file.getAbsolutePath());
                ConsoleLogger.success("Exported preview SQL to: " + file.getName());
            } catch (java.io.IOException ex) {
                logger.error("[ACTION] Failed to export preview SQL: {}", ex.getMessage(), ex);
                Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to export SQL: " + ex.getMessage());
                com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);
                alert.show();
            }
        }
    }

    /**
     * Rebuilds every preview row from the current UI state, and is the point every editor change
     * goes through. It first cancels a running dry run and hides the dry-run row, so counts from
     * an old run cannot be written onto rows that are being replaced.
     */
    public void refreshPreview() {
        // Cancel any in-progress dry-run and reset Dry Run column/progress
        cancelDryRun();
        if (dryRunProgressBar != null) {
            dryRunProgressBar.setVisible(false); dryRunProgressBar.setManaged(false);
        }
        if (dryRunStatusLabel != null) {
            dryRunStatusLabel.setVisible(false); dryRunStatusLabel.setManaged(false);
        }
        if (dryRunTotalBadge != null) {
            dryRunTotalBadge.setVisible(false); dryRunTotalBadge.setManaged(false);
        }

        // All old rows, and with them all dry-run counts, are dropped before the new evaluation.
        previewList.clear();
        FilterRuleProfile profile = buildProfileFromUI();
        // The dialect here comes from the database type currently chosen in the connection view,
        // and it decides how getSelectQuery writes the SQL.
        DatabaseDialect dialect = DatabaseDialectFactory.getDialect(connectionView.getSelectedDatabaseType());
        RuleEngine engine = new RuleEngine(profile, dialect);

        // When no table is selected, the preview covers every loaded table instead.
        List<TableMetadata> tables = schemaView.getSelectedTables();
        if (tables.isEmpty()) {
            tables = schemaView.getAllLoadedTables();
        }

        logger.info("[ACTION] Refreshing Live SQL Preview for {} tables (Combine: {}, FallbackCopyAll: {})",
                tables.size(), profile.getCombineOperator(), profile.isFallbackCopyAll());

        String schema = connectionView.getSourceConfig().getSchemaName();

        int matchedCount = 0;
        for (TableMetadata table : tables) {
            RuleEngine.EvaluationResult res = engine.evaluateTable(table);
            // The "-- Skip" prefix of this text is how runDryRun and the count cell later
            // recognise skipped tables; changing it changes their behaviour. Only non-skipped
            // tables count as matched, so five tables with two skipped show 3 of 5.
            String query = res.isSkipData() ? "-- Skip data copy"
                    : res.getSelectQuery(dialect, schema, table.getTableName());
            if (!res.isSkipData()) {
                matchedCount++;
            }
            previewList.add(new PreviewRow(table.getTableName(), res.getMatchedReason(), query));
        }
        updateMatchedBadge(matchedCount, tables.size());
        ConsoleLogger.info(String.format(
                "Filter rules evaluated: generated SQL WHERE clauses for %d tables (%d matched)",
                tables.size(), matchedCount));
    }

    /**
     * Counts the rows each previewed query would read, on virtual threads so the UI stays
     * responsive. It does nothing without preview rows, and warns and stops when the source config
     * has no host.
     */
    public void runDryRun() {
        if (previewList.isEmpty())
            return;

        com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig srcConfig = connectionView.getSourceConfig();
        // Checked before any UI change, so a missing host leaves the progress row hidden and the
        // dry-run button enabled.
        if (srcConfig == null || srcConfig.getHost() == null || srcConfig.getHost().isBlank()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("summary.dry_run.no_conn"));
            com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);
            alert.show();
            return;
        }

        java.util.concurrent.atomic.AtomicBoolean cancelled = dryRunCancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
        if (dryRunBtn != null)
            dryRunBtn.setDisable(true);
        if (cancelDryRunBtn != null) {
            cancelDryRunBtn.setVisible(true); cancelDryRunBtn.setManaged(true);
        }
        if (dryRunProgressBar != null) {
            dryRunProgressBar.setVisible(true); dryRunProgressBar.setManaged(true); dryRunProgressBar.setProgress(0);
        }
        if (dryRunStatusLabel != null) {
            dryRunStatusLabel.setVisible(true); dryRunStatusLabel.setManaged(true);
            dryRunStatusLabel.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.dry_run.running", 0, previewList.size()));
        }
        if (dryRunTotalBadge != null) {
            dryRunTotalBadge.setVisible(true); dryRunTotalBadge.setManaged(true);
            dryRunTotalBadge.setText("Counting...");
        }

        // Skipped rows are preset to 0 (the cell still shows "-"), and every other row is reset to
        // -1 so counts from an earlier run disappear.
        for (PreviewRow row : previewList) {
            String q = row.generatedQueryProperty().get();
            if (q != null && q.startsWith("-- Skip")) {
                row.setDryRunCount(0L);
            } else {
                row.setDryRunCount(-1);
            }
        }

        // The total includes skipped rows, so progress moves for them too; with 10 rows of which 4
        // are skipped, the bar reaches 0.4 without running any query.
        int total = previewList.size();
        // The controller walks a copy, since the FX thread may clear and refill previewList.
        List<PreviewRow> rows = new ArrayList<>(previewList);
        logger.info("[ACTION] Starting parallel Dry-Run count in Rule Builder for {} tables", total);
        ConsoleLogger.action(String.format("Starting parallel Dry-Run count for %d tables...", total));

        // The controller thread starts one worker per non-skipped row, waits for all of them, and
        // then posts the final UI state. All UI writes from these threads go through
        // Platform.runLater.
        dryRunThread = Thread.ofVirtual().name("RuleDryRun-Controller").start(() -> {
            try (ConsoleLogger.QuerySession qs = ConsoleLogger.openQuerySession("Rule Dry-Run")) {
                com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect dialect = com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory
                        .getDialect(srcConfig.getDatabaseType());
                String schema = srcConfig.getSchemaName();
                AtomicInteger completed = new AtomicInteger(0);
                AtomicLong totalCounted = new AtomicLong(0);

                // At most 16 workers hold a permit at once, which caps the number of concurrent
                // count queries and connections.
                Semaphore semaphore = new Semaphore(16);
                List<Thread> tasks = new ArrayList<>();

                for (PreviewRow row : rows) {
                    if (cancelled.get()) break;

                    String q = row.generatedQueryProperty().get();
                    // Skipped rows are marked done at once and their progress update is posted
                    // without starting a worker.
                    if (q != null && q.startsWith("-- Skip")) {
                        int done = completed.incrementAndGet();
                        javafx.application.Platform.runLater(() -> {
                            if (dryRunProgressBar != null) dryRunProgressBar.setProgress((double) done / total);
                            if (dryRunStatusLabel != null) dryRunStatusLabel.setText(
                                    com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.dry_run.running", done, total));
                        });
                        continue;
                    }

                    // Each worker captures its own row and query text, so later changes to the
                    // row's query do not affect the SQL it builds.
                    Thread t = Thread.ofVirtual().name("RuleDryRun-" + row.tableNameProperty().get()).start(() -> {
                        try {
                            // A worker that wakes up after cancellation gives its permit back and
                            // ends without counting and without advancing the progress.
                            semaphore.acquire();
                            if (cancelled.get()) {
                                semaphore.release();
                                return;
                            }

                            // Posted before the query starts; runLater runs tasks in order, so
                            // this marker cannot overwrite the count or the error posted
                            // afterwards.
                            javafx.application.Platform.runLater(() -> row.setDryRunCount(-3));

                            try (java.sql.Connection conn = ConnectionManager.getConnection(srcConfig, "RuleDryRunPool",
                                    true);
                                 java.sql.Statement stmt = conn.createStatement()) {
                                // setQueryTimeout is in seconds, so each count query is limited to
                                // 10 seconds.
                                stmt.setQueryTimeout(10);
                                // The count targets the dialect-qualified table name rather than
                                // reusing the whole generated query.
                                String countSql = "SELECT COUNT(*) FROM " + dialect.qualify(schema, row.tableNameProperty().get());
                                // Everything from the first " WHERE " onward is appended, so the
                                // count uses the same filter. A query ending in " WHERE X = 1"
                                // gives "SELECT COUNT(*) FROM <qualified table> WHERE X = 1".
                                // Without a WHERE the whole table is counted.
                                if (q != null && q.contains(" WHERE ")) {
                                    countSql += q.substring(q.indexOf(" WHERE "));
                                }
                                try (java.sql.ResultSet rs = stmt.executeQuery(countSql)) {
                                    if (rs.next()) {
                                        long cnt = rs.getLong(1);
                                        // The cell update goes to the FX thread, while the running
                                        // total is added on the worker through AtomicLong.
                                        javafx.application.Platform.runLater(() -> row.setDryRunCount(cnt));
                                        totalCounted.addAndGet(cnt);
                                    }
                                }
                            } catch (Exception ex) {
                                logger.warn("Rule dry run query failed for {}: {}", row.tableNameProperty().get(), ex.getMessage());
                                // Any failure, including a timeout or a connection error, marks
                                // just this row as "Error"; the other workers keep going.
                                javafx.application.Platform.runLater(() -> row.setDryRunCount(-2));
                            } finally {
                                // Runs on both success and failure, so the permit is always
                                // released and the progress always advances for a worker that
                                // started its query.
                                semaphore.release();
                                int done = completed.incrementAndGet();
                                javafx.application.Platform.runLater(() -> {
                                    // A newer run owns the progress row.
                                    if (dryRunCancelled != cancelled) return;
                                    if (dryRunProgressBar != null) dryRunProgressBar.setProgress((double) done / total);
                                    if (dryRunStatusLabel != null) dryRunStatusLabel.setText(
                                            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.dry_run.running", done, total));
                                });
                            }
                        } catch (InterruptedException ignored) {}
                    });
                    tasks.add(t);
                }

                // Waiting for every worker keeps the final summary from being posted while counts
                // are still arriving.
                for (Thread t : tasks) {
                    try { t.join(); } catch (InterruptedException ignored) {}
                }

                javafx.application.Platform.runLater(() -> {
                    // A run replaced by a newer one leaves the buttons and labels to that run.
                    if (dryRunCancelled != cancelled) return;
                    if (dryRunBtn != null) dryRunBtn.setDisable(false);
                    if (cancelDryRunBtn != null) {
                        cancelDryRunBtn.setVisible(false); cancelDryRunBtn.setManaged(false);
                    }
                    // Checked on the FX thread when the summary runs; a cancelled run shows
                    // "Cancelled" instead of a possibly partial total.
                    if (!cancelled.get()) {
                        if (dryRunProgressBar != null) dryRunProgressBar.setProgress(1.0);
                        if (dryRunStatusLabel != null) dryRunStatusLabel.setText(
                                com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.dry_run.done", total, totalCounted.get()));
                        if (dryRunTotalBadge != null) dryRunTotalBadge.setText(
                                com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.dry_run.total", String.format("%,d", totalCounted.get())));
                        ConsoleLogger.success(String.format("Rule Dry-Run finished: %d tables, %,d records verified.", total, totalCounted.get()));
                    } else {
                        if (dryRunStatusLabel != null) dryRunStatusLabel.setText("Cancelled");
                        if (dryRunTotalBadge != null) dryRunTotalBadge.setText("Cancelled");
                        ConsoleLogger.warn("Rule Dry-Run was cancelled.");
                    }
                });

            } catch (Exception ex) {
                // Reached only when the run fails outside the per-table handling, for example when
                // opening the query session fails. Only the buttons are restored; the progress row
                // keeps its last state.
                logger.error("Error during Rule Dry-Run: {}", ex.getMessage(), ex);
                javafx.application.Platform.runLater(() -> {
                    if (dryRunBtn != null) dryRunBtn.setDisable(false);
                    if (cancelDryRunBtn != null) {
                        cancelDryRunBtn.setVisible(false); cancelDryRunBtn.setManaged(false);
                    }
                });
            }
        });
    }

    /**
     * Can be called when no run is active; it still sets the flag and writes "Cancelled" into the
     * labels, which refreshPreview then hides.
     */
    public void cancelDryRun() {
        dryRunCancelled.set(true);
        // Workers that already hold a permit are not stopped; they run until their query finishes
        // or times out, while workers still waiting for a permit see the flag and exit.
        if (dryRunThread != null && dryRunThread.isAlive()) dryRunThread.interrupt();
        if (dryRunBtn != null) dryRunBtn.setDisable(false);
        if (cancelDryRunBtn != null) {
            cancelDryRunBtn.setVisible(false); cancelDryRunBtn.setManaged(false);
        }
        if (dryRunStatusLabel != null) dryRunStatusLabel.setText("Cancelled");
        if (dryRunTotalBadge != null) dryRunTotalBadge.setText("Cancelled");
    }

    /**
     * Builds a new profile from the current UI state each time. Conditions are added in table
     * order, so the displayed order is the order the engine receives.
     */
    public FilterRuleProfile buildProfileFromUI() {
        FilterRuleProfile p = new FilterRuleProfile();
        p.setProfileName("User Defined Profile");
        p.setCombineOperator(andRadio.isSelected() ? FilterRuleProfile.LogicalOperator.AND
                : FilterRuleProfile.LogicalOperator.OR);
        p.setFallbackCopyAll(fallbackCopyAllCheck.isSelected());

        for (ConditionItem item : conditionsList) {
            p.getConditions().add(item.toModel());
        }
        return p;
    }

    /**
     * Replaces every condition, the combine operator and the fallback flag with the profile's
     * values, then refreshes. A null profile leaves the view unchanged.
     */
    public void applyProfile(FilterRuleProfile profile) {
        if (profile == null)
            return;
        conditionsList.clear();
        for (RuleCondition c : profile.getConditions()) {
            ConditionItem item = new ConditionItem(c);
            item.enabledProperty().addListener((obs, oldV, newV) -> {
                updateRuleCounters();
                refreshPreview();
            });
            conditionsList.add(item);
        }
        // Any operator other than OR selects AND, and setting the radio also fires the group
        // listener that logs the change.
        if (profile.getCombineOperator() == FilterRuleProfile.LogicalOperator.OR) {
            orRadio.setSelected(true);
        } else {
            andRadio.setSelected(true);
        }
        fallbackCopyAllCheck.setSelected(profile.isFallbackCopyAll());

        updateActionButtons();
        updateRuleCounters();
        refreshPreview();
    }

    /**
     * Registers the single callback run by the help button; a later call replaces the earlier one,
     * and null disables it.
     */
    public void setOnHelpRequested(java.lang.Runnable r) {
        this.onHelpRequested = r;
    }
}
