/*
 * The modal dialog that adds or edits one filter condition of the rule step: column name,
 * operator, value, whether the value is a quoted literal or an SQL expression, priority and the
 * enabled flag. It blocks until closed and hands back a new RuleCondition on OK, or nothing on
 * Cancel. OK is refused, with a message under the fields, while the column name is blank, while
 * the value is blank for an operator that needs one, or while the priority is not a whole number
 * of at least 1.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Optional;

public final class ConditionEditDialog {

    private static final Logger logger = LoggerFactory.getLogger(ConditionEditDialog.class);

    private ConditionEditDialog() {
    }

    /**
     * Shows the dialog and waits until it is closed. Must run on the JavaFX thread.
     *
     * @param owner    the window the dialog stays in front of; may be null
     * @param existing the condition to edit, or null to start a new one (LIKE, literal, enabled)
     * @param priority the priority shown at the start, whatever existing holds
     * @return a new RuleCondition with the entered values, or empty when cancelled
     */
    public static Optional<RuleCondition> show(Window owner, RuleCondition existing, int priority) {
        Dialog<RuleCondition> dialog = new Dialog<>();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        boolean editing = existing != null;
        dialog.setTitle(I18n.get(editing ? "condition.dialog.title.edit" : "condition.dialog.title.add"));
        dialog.setResizable(true);

        // --- Fields, prefilled from the existing condition or with the defaults of a new one ---
        TextField columnField = new TextField(editing && existing.getColumnName() != null ? existing.getColumnName() : "");
        I18n.bindPrompt(columnField, "condition.prompt.column");
        columnField.getStyleClass().add("technical-mono");

        ComboBox<RuleCondition.Operator> operatorCombo = new ComboBox<>();
        operatorCombo.getItems().setAll(RuleCondition.Operator.values());
        operatorCombo.setValue(editing && existing.getOperator() != null ? existing.getOperator() : RuleCondition.Operator.LIKE);
        operatorCombo.setMaxWidth(Double.MAX_VALUE);

        TextField valueField = new TextField(editing && existing.getValue() != null ? existing.getValue() : "");
        I18n.bindPrompt(valueField, "condition.prompt.value");
        valueField.getStyleClass().add("technical-mono");

        ToggleGroup modeGroup = new ToggleGroup();
        RadioButton literalRadio = new RadioButton();
        I18n.bind(literalRadio, "condition.mode.literal");
        literalRadio.setToggleGroup(modeGroup);
        RadioButton exprRadio = new RadioButton();
        I18n.bind(exprRadio, "condition.mode.expression");
        exprRadio.setToggleGroup(modeGroup);
        if (editing && existing.isExpression()) {
            exprRadio.setSelected(true);
        } else {
            literalRadio.setSelected(true);
        }
        HBox modeBox = new HBox(16, literalRadio, exprRadio);
        modeBox.setAlignment(Pos.CENTER_LEFT);

        Spinner<Integer> prioritySpinner = new Spinner<>(1, Integer.MAX_VALUE, Math.max(1, priority));
        prioritySpinner.setEditable(true);
        prioritySpinner.setPrefWidth(110);

        CheckBox enabledCheck = new CheckBox();
        I18n.bind(enabledCheck, "condition.field.enabled");
        enabledCheck.setSelected(!editing || existing.isEnabled());

        // A muted line under the value that says how the value will be written into the SQL.
        Label hintLabel = new Label();
        hintLabel.getStyleClass().addAll("text-muted", "text-small");
        hintLabel.setWrapText(true);
        Runnable updateHint = () -> {
            RuleCondition.Operator op = operatorCombo.getValue();
            boolean noValue = op != null && op.takesNoValue();
            valueField.setDisable(noValue);
            literalRadio.setDisable(noValue);
            exprRadio.setDisable(noValue);
            String key;
            if (noValue) {
                key = "condition.hint.no_value";
            } else if (exprRadio.isSelected()) {
                key = "condition.hint.expression";
            } else if (op != null && op.takesList()) {
                key = "condition.hint.list";
            } else {
                key = "condition.hint.literal";
            }
            hintLabel.setText(I18n.get(key));
        };
        operatorCombo.valueProperty().addListener((obs, o, n) -> updateHint.run());
        modeGroup.selectedToggleProperty().addListener((obs, o, n) -> updateHint.run());
        updateHint.run();

        Label errorLabel = new Label();
        errorLabel.getStyleClass().add("danger");
        errorLabel.setGraphic(new FontIcon(Feather.ALERT_CIRCLE));
        errorLabel.setWrapText(true);
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        // --- Layout ---
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(90);
        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setHgrow(Priority.ALWAYS);
        fieldCol.setMinWidth(300);
        grid.getColumnConstraints().addAll(labelCol, fieldCol);
        int row = 0;
        grid.addRow(row++, fieldLabel("condition.field.column"), columnField);
        grid.addRow(row++, fieldLabel("condition.field.operator"), operatorCombo);
        grid.addRow(row++, fieldLabel("condition.field.value"), new VBox(4, valueField, hintLabel));
        grid.addRow(row++, fieldLabel("condition.field.mode"), modeBox);
        grid.addRow(row++, fieldLabel("condition.field.priority"), prioritySpinner);
        grid.add(enabledCheck, 1, row);

        FontIcon headerIcon = new FontIcon(Feather.FILTER);
        headerIcon.getStyleClass().add("accent");
        headerIcon.setIconSize(18);
        Label headerLabel = new Label();
        I18n.bind(headerLabel, editing ? "condition.dialog.title.edit" : "condition.dialog.title.add");
        headerLabel.getStyleClass().add("title-3");
        HBox header = new HBox(10, headerIcon, headerLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(14, header, grid, errorLabel);
        content.setPadding(new Insets(16, 20, 8, 20));
        content.setPrefWidth(480);
        dialog.getDialogPane().setContent(content);

        ButtonType okType = new ButtonType(I18n.get("condition.btn.ok"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelType = new ButtonType(I18n.get("condition.btn.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(okType, cancelType);
        Node okButton = dialog.getDialogPane().lookupButton(okType);
        okButton.getStyleClass().add("accent");
        dialog.getDialogPane().lookupButton(cancelType).getStyleClass().add("button-outlined");
        DialogHelper.styleDialog(dialog);
        // The window exists only once the dialog shows, so the icon is applied again then.
        dialog.setOnShown(e -> DialogHelper.styleDialog(dialog));

        // OK stays open with a message while the input is not usable.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            String error = validate(columnField.getText(), operatorCombo.getValue(), valueField.getText(),
                    prioritySpinner.getEditor().getText());
            if (error != null) {
                errorLabel.setText(I18n.get(error));
                errorLabel.setVisible(true);
                errorLabel.setManaged(true);
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
                event.consume();
            }
        });

        dialog.setResultConverter(button -> {
            if (button != okType) {
                return null;
            }
            RuleCondition.Operator op = operatorCombo.getValue();
            String value = op.takesNoValue() ? "" : valueField.getText();
            int prio = Integer.parseInt(prioritySpinner.getEditor().getText().trim());
            RuleCondition c = new RuleCondition(columnField.getText().trim(), op, value, prio, exprRadio.isSelected());
            c.setEnabled(enabledCheck.isSelected());
            return c;
        });

        Platform.runLater(columnField::requestFocus);
        Optional<RuleCondition> result = dialog.showAndWait();
        result.ifPresent(c -> logger.debug("Condition dialog confirmed: {}", c));
        return result;
    }

    /** Returns the message key of the first problem, or null when the input can be saved. */
    private static String validate(String column, RuleCondition.Operator op, String value, String priorityText) {
        if (column == null || column.isBlank()) {
            return "condition.error.column";
        }
        if (op == null) {
            return "condition.error.operator";
        }
        if (!op.takesNoValue() && (value == null || value.isBlank())) {
            return "condition.error.value";
        }
        try {
            if (Integer.parseInt(priorityText.trim()) < 1) {
                return "condition.error.priority";
            }
        } catch (NumberFormatException e) {
            return "condition.error.priority";
        }
        return null;
    }

    private static Label fieldLabel(String key) {
        Label label = new Label();
        I18n.bind(label, key);
        label.getStyleClass().add("text-bold");
        return label;
    }
}
