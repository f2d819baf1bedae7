/*
 * Step 6 of the wizard: the outcome of the last copy run. setSummaryData rebuilds the whole
 * content from an ExecutionSummaryData: a success or failure header with the engine's message,
 * cards with rows copied, tables processed, duration and failed-object count, the failed objects
 * in a compact table, and, when the engine wrote them, the rerun profile (with a button that hands
 * the file to the wizard) and the HTML error report (opened through java.awt.Desktop where that is
 * supported, otherwise its path is copied to the clipboard). A fixed bar below offers run again,
 * new task, save profile and help. The content sits in a ScrollPane so the step shrinks with the
 * window.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.awt.Desktop;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndingView extends VBox {

    private static final Logger logger = LoggerFactory.getLogger(EndingView.class);
    private static final String MONO = "-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace;";

    /** Rebuilt from scratch by every setSummaryData call. */
    private final VBox content = new VBox(12);
    /** Shows the outcome of the last Save Profile press; cleared when new data arrives. */
    private final Label saveStatusLabel = new Label();

    private Runnable onRestartAction;
    private Runnable onNewTaskAction;
    private BooleanSupplier onSaveProfileAction;
    private Consumer<File> onRerunProfileAction;
    private Runnable onHelpRequested;

    public EndingView() {
        setSpacing(10);
        setPadding(new Insets(12));

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Button runAgainBtn = new Button("", new FontIcon(Feather.REFRESH_CW));
        I18n.bind(runAgainBtn, "ending.btn.run_again");
        runAgainBtn.getStyleClass().add("accent");
        runAgainBtn.setOnAction(e -> {
            if (onRestartAction != null) onRestartAction.run();
        });

        Button newTaskBtn = new Button("", new FontIcon(Feather.PLUS_CIRCLE));
        I18n.bind(newTaskBtn, "ending.btn.new_task");
        newTaskBtn.getStyleClass().add("button-outlined");
        newTaskBtn.setOnAction(e -> {
            if (onNewTaskAction != null) onNewTaskAction.run();
        });

        Button saveBtn = new Button("", new FontIcon(Feather.SAVE));
        I18n.bind(saveBtn, "ending.btn.save_profile");
        saveBtn.getStyleClass().add("button-outlined");
        // The supplier may open a Save As dialog; false means nothing was written (error or the
        // user cancelled), so the label says "not saved" rather than "failed".
        saveBtn.setOnAction(e -> {
            if (onSaveProfileAction == null) return;
            boolean saved = onSaveProfileAction.getAsBoolean();
            I18n.bind(saveStatusLabel, saved ? "ending.save.ok" : "ending.save.not_saved");
            saveStatusLabel.getStyleClass().removeAll("success", "warning");
            saveStatusLabel.getStyleClass().add(saved ? "success" : "warning");
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined");
        helpBtn.setStyle("-fx-padding: 5px 9px;");
        helpBtn.setTooltip(new Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) onHelpRequested.run();
        });

        HBox actionBar = new HBox(8, runAgainBtn, newTaskBtn, saveBtn, saveStatusLabel, spacer, helpBtn);
        actionBar.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(scroll, actionBar);
        setSummaryData(null);
    }

    /**
     * Replaces everything shown with the given run's outcome. Null shows a placeholder. Safe to
     * call any number of times; nothing from an earlier call remains.
     */
    public void setSummaryData(ExecutionDashboardView.ExecutionSummaryData data) {
        content.getChildren().clear();
        saveStatusLabel.textProperty().unbind();
        saveStatusLabel.setText("");
        if (data == null) {
            Label empty = new Label();
            I18n.bind(empty, "ending.empty");
            empty.getStyleClass().add("text-muted");
            content.getChildren().add(empty);
            return;
        }
        List<FailedObjectEntry> failed = data.failedObjects != null ? data.failedObjects : List.of();

        content.getChildren().add(createHeaderCard(data, failed.size()));

        HBox statsRow = new HBox(10,
                createStatCard("ending.stat.rows", String.format("%,d", data.totalRows)),
                createStatCard("ending.stat.tables", data.processedTables + " / " + data.totalTables),
                createStatCard("ending.stat.duration", formatDuration(data.duration)),
                createStatCard("ending.stat.failed", String.valueOf(failed.size())));
        statsRow.getChildren().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
        content.getChildren().add(statsRow);

        if (data.rerunProfileFile != null || data.errorReportFile != null) {
            content.getChildren().add(createFilesCard(data.rerunProfileFile, data.errorReportFile));
        }
        if (!failed.isEmpty()) {
            content.getChildren().add(createFailedCard(failed));
        }
    }

    private VBox createHeaderCard(ExecutionDashboardView.ExecutionSummaryData data, int failedCount) {
        FontIcon icon = new FontIcon(data.success ? Feather.CHECK_CIRCLE : Feather.ALERT_TRIANGLE);
        icon.setIconSize(32);
        icon.getStyleClass().add(data.success ? "success" : "danger");

        Label title = new Label();
        I18n.bind(title, data.success ? "ending.title.success" : "ending.title.failed");
        title.getStyleClass().addAll("title-3", data.success ? "success" : "danger");

        Label subtitle = new Label();
        subtitle.textProperty().bind(data.success
                ? I18n.createStringBinding("ending.subtitle.success")
                : failedCount == 0 ? I18n.createStringBinding("ending.subtitle.stopped")
                : I18n.createStringBinding("ending.subtitle.failed", failedCount));
        subtitle.getStyleClass().add("text-muted");
        subtitle.setWrapText(true);

        VBox texts = new VBox(4, title, subtitle);
        // The engine's final message, e.g. the cause of a FAILED event, is shown as it came.
        if (data.message != null && !data.message.isBlank()) {
            Label msg = new Label(data.message);
            msg.setWrapText(true);
            msg.setStyle(MONO + " -fx-font-size: 12px;");
            texts.getChildren().add(msg);
        }
        HBox row = new HBox(12, icon, texts);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(texts, Priority.ALWAYS);

        VBox card = new VBox(row);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));
        return card;
    }

    private VBox createStatCard(String titleKey, String value) {
        Label t = new Label();
        I18n.bind(t, titleKey);
        t.getStyleClass().add("text-muted");
        t.setStyle("-fx-font-size: 11px;");
        Label v = new Label(value);
        v.getStyleClass().addAll("title-3", "text-bold");
        v.setStyle(MONO);

        VBox card = new VBox(4, t, v);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(8, 12, 8, 12));
        card.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    /**
     * One row per file the engine wrote. The rerun row has the load button, the report row the
     * open button; both show the full path in a selectable field with a copy button.
     */
    private VBox createFilesCard(File rerunFile, File reportFile) {
        VBox card = new VBox(8, cardHeader(Feather.FILE_TEXT, "text-muted", "ending.files.title"));
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));

        if (rerunFile != null) {
            Button loadBtn = new Button("", new FontIcon(Feather.UPLOAD));
            I18n.bind(loadBtn, "ending.btn.load_rerun");
            loadBtn.getStyleClass().add("accent");
            loadBtn.setOnAction(e -> {
                if (onRerunProfileAction != null) onRerunProfileAction.accept(rerunFile);
            });
            card.getChildren().add(createFileRow("ending.files.rerun", rerunFile, loadBtn));
        }
        if (reportFile != null) {
            Button openBtn = new Button("", new FontIcon(Feather.EXTERNAL_LINK));
            I18n.bind(openBtn, "ending.btn.open_report");
            openBtn.getStyleClass().add("button-outlined");
            openBtn.setOnAction(e -> openReport(reportFile));
            card.getChildren().add(createFileRow("ending.files.report", reportFile, openBtn));
        }
        return card;
    }

    /** A card's title row: an icon in the given style class and a bold title. */
    private static HBox cardHeader(Feather iconCode, String iconStyle, String titleKey) {
        FontIcon icon = new FontIcon(iconCode);
        icon.getStyleClass().add(iconStyle);
        Label title = new Label();
        I18n.bind(title, titleKey);
        title.getStyleClass().add("text-bold");
        HBox header = new HBox(8, icon, title);
        header.setAlignment(Pos.CENTER_LEFT);
        return header;
    }

    private HBox createFileRow(String labelKey, File file, Button actionBtn) {
        Label lbl = new Label();
        I18n.bind(lbl, labelKey);
        lbl.getStyleClass().add("text-muted");
        lbl.setMinWidth(Region.USE_PREF_SIZE);

        TextField path = new TextField(file.getAbsolutePath());
        path.setEditable(false);
        // Selectable by mouse, but not the first focus owner, so the step opens without a selection.
        path.setFocusTraversable(false);
        path.getStyleClass().add("technical-mono");
        HBox.setHgrow(path, Priority.ALWAYS);

        Button copyBtn = new Button("", new FontIcon(Feather.COPY));
        copyBtn.getStyleClass().addAll("button-icon", "button-outlined");
        Tooltip tip = new Tooltip();
        I18n.bind(tip, "ending.btn.copy_path");
        copyBtn.setTooltip(tip);
        copyBtn.setOnAction(e -> copyToClipboard(file.getAbsolutePath()));

        actionBtn.setMinWidth(Region.USE_PREF_SIZE);
        HBox row = new HBox(8, lbl, path, copyBtn, actionBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private VBox createFailedCard(List<FailedObjectEntry> failed) {
        TableView<FailedObjectEntry> table = new TableView<>();
        table.getStyleClass().add("compact-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getColumns().add(column("ending.col.object", FailedObjectEntry::getObjectName, 180));
        table.getColumns().add(column("ending.col.type", FailedObjectEntry::getObjectType, 100));
        table.getColumns().add(column("ending.col.phase", FailedObjectEntry::getPhase, 80));
        table.getColumns().add(column("ending.col.error", FailedObjectEntry::getErrorMessage, 400));
        table.getItems().setAll(failed);
        // Tall enough for up to eight rows; longer lists scroll inside the table.
        table.setPrefHeight(40 + 26 * Math.min(failed.size(), 8));
        table.setMinHeight(66);

        VBox card = new VBox(8, cardHeader(Feather.X_CIRCLE, "danger", "ending.failed.title"), table);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));
        return card;
    }

    private TableColumn<FailedObjectEntry, String> column(String key,
            Function<FailedObjectEntry, String> getter, double prefWidth) {
        TableColumn<FailedObjectEntry, String> col = new TableColumn<>();
        I18n.bind(col, key);
        col.setPrefWidth(prefWidth);
        col.setCellValueFactory(cd -> new SimpleStringProperty(getter.apply(cd.getValue())));
        return col;
    }

    /**
     * Opens the report with the desktop's default program. AWT is used off the FX thread, since
     * initialising it on the FX thread can hang on some platforms. Without desktop support, or when
     * opening fails, the path goes to the clipboard instead and the user is told so.
     */
    private void openReport(File report) {
        Thread t = new Thread(() -> {
            boolean opened = false;
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(report);
                    opened = true;
                }
            } catch (Exception ex) {
                logger.warn("Could not open error report {}: {}", report, ex.getMessage());
            }
            if (!opened) {
                Platform.runLater(() -> {
                    copyToClipboard(report.getAbsolutePath());
                    Alert alert = DialogHelper.createAlert(Alert.AlertType.INFORMATION, I18n.get("ending.btn.open_report"),
                            null, I18n.get("ending.report.path_copied", report.getAbsolutePath()));
                    alert.setHeaderText(null);
                    if (getScene() != null) {
                        alert.initOwner(getScene().getWindow());
                    }
                    alert.show();
                });
            }
        }, "open-error-report");
        t.setDaemon(true);
        t.start();
    }

    private static void copyToClipboard(String text) {
        ClipboardContent cc = new ClipboardContent();
        cc.putString(text);
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
    }

    /** "HH:MM:SS", with the milliseconds added under one second, as the engine logs it. */
    private static String formatDuration(Duration d) {
        if (d == null) {
            return "00:00:00";
        }
        long ms = d.toMillis();
        String hms = String.format("%02d:%02d:%02d", ms / 3_600_000, (ms / 60_000) % 60, (ms / 1000) % 60);
        return ms > 0 && ms < 1000 ? hms + " (" + ms + "ms)" : hms;
    }

    public void setOnRestartAction(Runnable action) {
        this.onRestartAction = action;
    }

    public void setOnNewTaskAction(Runnable action) {
        this.onNewTaskAction = action;
    }

    /** The supplier returns whether the profile was written; the view shows the result. */
    public void setOnSaveProfileAction(BooleanSupplier action) {
        this.onSaveProfileAction = action;
    }

    /** Receives the rerun profile file; the button exists only when the run produced one. */
    public void setOnRerunProfileAction(Consumer<File> action) {
        this.onRerunProfileAction = action;
    }

    public void setOnHelpRequested(Runnable action) {
        this.onHelpRequested = action;
    }
}
