/*
 * Builds a bordered card with three columns: an Oracle-only VARCHAR semantics picker, six scope
 * checkboxes with All, Data Only and DDL Only presets, and a conflict-mode picker. The structure
 * checkbox drives the conflict-mode list. Whenever it changes, refreshConflictModeOptions rebuilds
 * the items so that UPDATE_EXISTING is offered only while structure creation is selected, and it
 * moves a selection that is no longer valid to a fallback. Callers read and write the selections
 * through getters and setters, call updateDatabaseType to show or hide the VARCHAR column, and may
 * register a callback for VARCHAR selection actions. Labels follow I18n bindings, and a locale
 * change rebuilds both combo lists.
 */
package com.valbetia.dbtools.datasyphon.ui.schema;

import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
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
 * Card layout to configure data copy strategy (conflict mode) and scope (checkboxes for Structure, Data, Views, etc.)
 * as well as dialect specific parameters (Oracle Varchar Semantics).
 */
public class SchemaStrategyScopeCard extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(SchemaStrategyScopeCard.class);

    private final ComboBox<ConflictMode> conflictModeCombo = new ComboBox<>();
    private final ComboBox<VarcharSemantics> varcharSemanticsCombo = new ComboBox<>();

    private final CheckBox copyStructureCheck = new CheckBox();
    private final CheckBox copyDataCheck = new CheckBox();
    private final CheckBox copyViewsCheck = new CheckBox();
    private final CheckBox copySequencesCheck = new CheckBox();
    private final CheckBox copyTriggersCheck = new CheckBox();
    private final CheckBox copyRoutinesCheck = new CheckBox();

    /**
     * These two are fields, unlike the other columns, because updateDatabaseType changes their
     * visibility after construction.
     */
    private final VBox varcharCol = new VBox(6);
    private final Separator varcharSep = new Separator(Orientation.VERTICAL);

    /**
     * Optional; while it is null, VARCHAR selection actions are only logged.
     */
    private Runnable onVarcharSemanticsChanged;

    public SchemaStrategyScopeCard() {
        buildUi();
    }

    private void buildUi() {
        setPadding(new Insets(10, 14, 10, 14));
        getStyleClass().addAll("bg-subtle");
        setStyle("-fx-border-color: -color-border-subtle; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-background-radius: 8px;");

        HBox optionsColumns = new HBox(16);
        optionsColumns.setAlignment(Pos.CENTER_LEFT);

        // Right Column: Strategy (Conflict Mode)
        VBox conflictCol = new VBox(6);
        conflictCol.setMinWidth(185);
        conflictCol.setPrefWidth(225);

        HBox conflictHeader = new HBox(6);
        conflictHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon conflictIcon = new FontIcon(Feather.SETTINGS);
        conflictIcon.getStyleClass().add("text-muted");
        Label conflictLbl = new Label();
        I18n.bind(conflictLbl, "schema.conflict.mode");
        conflictLbl.getStyleClass().addAll("text-bold", "text-muted");
        conflictHeader.getChildren().addAll(conflictIcon, conflictLbl);

        conflictModeCombo.setMaxWidth(Double.MAX_VALUE);
        conflictModeCombo.getItems().addAll(ConflictMode.values());
        // SKIP_EXISTING is the starting value, and refreshConflictModeOptions keeps it because it
        // is never filtered out.
        conflictModeCombo.setValue(ConflictMode.SKIP_EXISTING);
        // Both the dropdown cells and the button cell show getDescription; without the button
        // cell, the closed combo would show the enum's toString.
        conflictModeCombo.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(ConflictMode item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getDescription());
            }
        });
        conflictModeCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(ConflictMode item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getDescription());
            }
        });
        conflictModeCombo.setOnAction(e -> {
            logger.info("[ACTION] Target Conflict Mode set to: {}", conflictModeCombo.getValue());
        });
        // A locale change rebuilds the items through refreshConflictModeOptions so the cells are
        // updated again, and the selection is kept while it is still allowed.
        I18n.localeProperty().addListener((obs, oldL, newL) -> refreshConflictModeOptions());
        conflictCol.getChildren().addAll(conflictHeader, conflictModeCombo);

        // Left Column: Oracle Specific Data Options (VARCHAR Semantics)
        varcharCol.setMinWidth(170);
        varcharCol.setPrefWidth(190);

        HBox varcharHeader = new HBox(6);
        varcharHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon varcharIcon = new FontIcon(Feather.TYPE);
        varcharIcon.getStyleClass().add("text-muted");
        Label varcharLbl = new Label();
        I18n.bind(varcharLbl, "schema.varchar.semantics.label");
        varcharLbl.getStyleClass().addAll("text-bold", "text-muted");
        varcharHeader.getChildren().addAll(varcharIcon, varcharLbl);

        varcharSemanticsCombo.setMaxWidth(Double.MAX_VALUE);
        varcharSemanticsCombo.getItems().addAll(VarcharSemantics.values());
        varcharSemanticsCombo.setValue(VarcharSemantics.CHAR); // Defaults to CHAR
        varcharSemanticsCombo.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(VarcharSemantics item, boolean empty) {
                super.updateItem(item, empty);
                // The display text is an I18n key built from the lowercased constant name, so
                // every VarcharSemantics constant needs a matching schema.varchar.semantics.<name>
                // entry.
                setText(empty || item == null ? null : I18n.get("schema.varchar.semantics." + item.name().toLowerCase()));
            }
        });
        varcharSemanticsCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(VarcharSemantics item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : I18n.get("schema.varchar.semantics." + item.name().toLowerCase()));
            }
        });
        varcharSemanticsCombo.setOnAction(e -> {
            logger.info("[ACTION] Oracle Varchar Semantics set to: {}", varcharSemanticsCombo.getValue());
            if (onVarcharSemanticsChanged != null) {
                onVarcharSemanticsChanged.run();
            }
        });
        // Replacing the items with the same constants makes the cells render again in the new
        // locale; the selection is saved first and restored afterwards so the switch does not lose
        // it.
        I18n.localeProperty().addListener((obs, oldL, newL) -> {
            VarcharSemantics sel = varcharSemanticsCombo.getValue();
            varcharSemanticsCombo.getItems().setAll(VarcharSemantics.values());
            varcharSemanticsCombo.setValue(sel);
        });
        varcharCol.getChildren().addAll(varcharHeader, varcharSemanticsCombo);

        Separator colSeparator = new Separator(Orientation.VERTICAL);

        // Center Column: Scope (Object Configuration)
        VBox scopeCol = new VBox(6);
        HBox.setHgrow(scopeCol, Priority.ALWAYS);

        HBox scopeHeader = new HBox(8);
        scopeHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon scopeIcon = new FontIcon(Feather.LAYERS);
        scopeIcon.getStyleClass().add("text-muted");
        Label scopeLbl = new Label();
        I18n.bind(scopeLbl, "schema.scope");
        scopeLbl.getStyleClass().addAll("text-bold", "text-muted");

        Region scopeSpacer = new Region();
        HBox.setHgrow(scopeSpacer, Priority.ALWAYS);

        Button scopeAllBtn = new Button("All");
        scopeAllBtn.getStyleClass().addAll("small", "button-outlined");
        // All selects every scope box, and DDL Only selects everything except data.
        scopeAllBtn.setOnAction(e -> setScopePreset(true, true, true, true, true, true));

        Button scopeDataBtn = new Button("Data Only");
        scopeDataBtn.getStyleClass().addAll("small", "button-outlined");
        scopeDataBtn.setOnAction(e -> {
            // The preset is applied first, so unchecking structure has already run
            // refreshConflictModeOptions. That refresh keeps DROP_AND_RECREATE, so it is switched
            // to TRUNCATE_ONLY here explicitly.
            setScopePreset(false, true, false, false, false, false);
            if (conflictModeCombo.getValue() == ConflictMode.DROP_AND_RECREATE) {
                conflictModeCombo.setValue(ConflictMode.TRUNCATE_ONLY);
            }
        });

        Button scopeDdlBtn = new Button("DDL Only");
        scopeDdlBtn.getStyleClass().addAll("small", "button-outlined");
        scopeDdlBtn.setOnAction(e -> setScopePreset(true, false, true, true, true, true));

        HBox presetBox = new HBox(4, scopeAllBtn, scopeDataBtn, scopeDdlBtn);
        presetBox.setAlignment(Pos.CENTER_RIGHT);
        scopeHeader.getChildren().addAll(scopeIcon, scopeLbl, scopeSpacer, presetBox);

        FlowPane scopeChecks = new FlowPane(16, 6);
        scopeChecks.setAlignment(Pos.CENTER_LEFT);

        I18n.bind(copyStructureCheck, "schema.check.structure");
        I18n.bind(copyDataCheck, "schema.check.data");
        I18n.bind(copyViewsCheck, "schema.check.views");
        I18n.bind(copySequencesCheck, "schema.check.sequences");
        I18n.bind(copyTriggersCheck, "schema.check.triggers");
        I18n.bind(copyRoutinesCheck, "schema.check.routines");

        copyStructureCheck.setSelected(true);
        copyDataCheck.setSelected(true);
        copyViewsCheck.setSelected(true);
        copySequencesCheck.setSelected(true);
        copyTriggersCheck.setSelected(true);
        copyRoutinesCheck.setSelected(true);

        // Keep the combo in sync with the current DDL-dependent modes.
        copyStructureCheck.selectedProperty().addListener((obs, oldV, newV) -> refreshConflictModeOptions());
        // Called once during the build so the first item list reflects the initial structure
        // state, because the listener fires only on later changes.
        refreshConflictModeOptions();

        scopeChecks.getChildren().addAll(copyStructureCheck, copyDataCheck, copyViewsCheck,
                copySequencesCheck, copyTriggersCheck, copyRoutinesCheck);
        scopeCol.getChildren().addAll(scopeHeader, scopeChecks);

        // The order of children sets the layout from left to right: the VARCHAR column, its
        // separator, scope, a separator, then conflict mode.
        optionsColumns.getChildren().addAll(varcharCol, varcharSep, scopeCol, colSeparator, conflictCol);
        getChildren().add(optionsColumns);
    }

    /**
     * Shows the Oracle VARCHAR semantics section only when the database type is Oracle.
     */
    public void updateDatabaseType(DatabaseType databaseType) {
        // Any other type, including null, hides the column.
        boolean isOracle = databaseType == DatabaseType.ORACLE;

        varcharCol.setVisible(isOracle);
        // Managed is cleared together with visible so that the hidden column and its separator
        // take no space in the row.
        varcharCol.setManaged(isOracle);

        varcharSep.setVisible(isOracle);
        varcharSep.setManaged(isOracle);
    }

    /**
     * Binds an action listener callback to the varchar semantics dropdown selection changes.
     */
    public void setOnVarcharSemanticsChanged(Runnable r) {
        this.onVarcharSemanticsChanged = r;
    }

    /**
     * DDL-dependent conflict modes are valid only when structure creation is included.
     */
    private void refreshConflictModeOptions() {
        // Example: if structure is unchecked while UPDATE_EXISTING is selected, the new items lack
        // UPDATE_EXISTING, the first branch fails, and the second picks TRUNCATE_ONLY; a null
        // current falls through to SKIP_EXISTING.
        boolean ddlEnabled = copyStructureCheck.isSelected();
        ConflictMode current = conflictModeCombo.getValue();
        List<ConflictMode> allowed = new ArrayList<>();
        for (ConflictMode mode : ConflictMode.values()) {
            // Only UPDATE_EXISTING is ever filtered, and the other modes stay in enum order.
            if (mode != ConflictMode.UPDATE_EXISTING || ddlEnabled) {
                allowed.add(mode);
            }
        }
        // The current value is captured before the items are replaced and set again afterwards, so
        // it survives the rebuild whenever it is still allowed.
        conflictModeCombo.getItems().setAll(allowed);
        ConflictMode target;
        if (current != null && allowed.contains(current)) {
            target = current;
        } else if (current == ConflictMode.UPDATE_EXISTING && !ddlEnabled) {
            target = ConflictMode.TRUNCATE_ONLY;
        } else {
            target = ConflictMode.SKIP_EXISTING;
        }
        conflictModeCombo.setValue(target);
    }

    /**
     * Quick-preset handler for scope configuration checkboxes.
     */
    public void setScopePreset(boolean struct, boolean data, boolean views, boolean seqs, boolean trigs, boolean routines) {
        // A box already in the requested state fires no listener, so the conflict-mode list is
        // rebuilt only when structure actually flips.
        copyStructureCheck.setSelected(struct);
        copyDataCheck.setSelected(data);
        copyViewsCheck.setSelected(views);
        copySequencesCheck.setSelected(seqs);
        copyTriggersCheck.setSelected(trigs);
        copyRoutinesCheck.setSelected(routines);
        logger.info("[ACTION] Applied Scope preset: Struct={}, Data={}, Views={}, Seqs={}, Trigs={}, Routines={}",
                struct, data, views, seqs, trigs, routines);
    }

    public ConflictMode getConflictMode() {
        return conflictModeCombo.getValue();
    }

    /**
     * The conflict modes currently offered, reflecting the DDL-dependency rule of
     * {@link #refreshConflictModeOptions()} (e.g. {@code UPDATE_EXISTING} is hidden
     * when structure creation is off).
     */
    public List<ConflictMode> getAvailableConflictModes() {
        // Returns an unmodifiable snapshot, so later refreshes do not change a list that has
        // already been returned.
        return List.copyOf(conflictModeCombo.getItems());
    }

    public void setConflictMode(ConflictMode mode) {
        // Refreshing first makes the items match the current structure state before the new value
        // is applied.
        refreshConflictModeOptions();
        // Follows the same fallback rule as the refresh: UPDATE_EXISTING without structure becomes
        // TRUNCATE_ONLY, and null becomes SKIP_EXISTING.
        if (mode == ConflictMode.UPDATE_EXISTING && !copyStructureCheck.isSelected()) {
            conflictModeCombo.setValue(ConflictMode.TRUNCATE_ONLY);
        } else {
            conflictModeCombo.setValue(mode != null ? mode : ConflictMode.SKIP_EXISTING);
        }
    }

    public VarcharSemantics getVarcharSemantics() {
        // Never returns null; an empty combo value reads as CHAR, the same default that is set
        // during the build.
        return varcharSemanticsCombo.getValue() != null ? varcharSemanticsCombo.getValue() : VarcharSemantics.CHAR;
    }

    public void setVarcharSemantics(VarcharSemantics val) {
        varcharSemanticsCombo.setValue(val != null ? val : VarcharSemantics.CHAR);
    }

    /**
     * These return the checkbox nodes themselves, so callers can bind to them or listen on them,
     * and selecting structure through them still runs the conflict-mode listener.
     */
    public CheckBox getCopyStructureCheck() { return copyStructureCheck; }
    public CheckBox getCopyDataCheck() { return copyDataCheck; }
    public CheckBox getCopyViewsCheck() { return copyViewsCheck; }
    public CheckBox getCopySequencesCheck() { return copySequencesCheck; }
    public CheckBox getCopyTriggersCheck() { return copyTriggersCheck; }
    public CheckBox getCopyRoutinesCheck() { return copyRoutinesCheck; }

    public boolean isCopyStructure() { return copyStructureCheck.isSelected(); }
    /**
     * As with setScopePreset, a real change here rebuilds the conflict-mode list through the
     * selectedProperty listener.
     */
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
}
