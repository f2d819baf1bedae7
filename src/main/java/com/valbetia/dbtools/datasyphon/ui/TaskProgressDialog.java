/*
 * A small modal window that the wizard shows while long work runs (the connection test, the object
 * fetch): a title, a message, a progress bar that stays indeterminate until the first numeric
 * update, and a Cancel button. show returns at once; updateMessage and updateProgress may be
 * called from worker threads and are moved onto the FX thread. Cancel, by button or by closing the
 * window, asks the optional confirm prompt first, hides the window and runs the caller's onCancel.
 * hide closes the window without running onCancel. One instance is reused; its Stage is created on
 * first use and again whenever the owner window changes, since a Stage takes its owner only once.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProgressDialog {
    private static final Logger logger = LoggerFactory.getLogger(TaskProgressDialog.class);

    private Stage stage;
    private Window stageOwner;

    private final Label titleLabel = new Label();
    private final Label messageLabel = new Label();
    private final Label countLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
    private final Button cancelBtn = new Button();
    private final VBox root;

    private String confirmPrompt;
    /** The current show's cancel callback; cleared by hide and by a cancel, so it runs at most once. */
    private Runnable onCancel;

    public TaskProgressDialog() {
        titleLabel.getStyleClass().add("title-4");
        titleLabel.setWrapText(true);
        messageLabel.setWrapText(true);
        messageLabel.setMinHeight(36);
        countLabel.getStyleClass().addAll("text-muted", "text-small");
        progressBar.setMaxWidth(Double.MAX_VALUE);

        I18n.bind(cancelBtn, "progress.cancel");
        cancelBtn.setGraphic(new FontIcon(Feather.X_CIRCLE));
        cancelBtn.getStyleClass().addAll("button-outlined", "danger");
        cancelBtn.setCancelButton(true);
        cancelBtn.setOnAction(e -> requestCancel());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(8, countLabel, spacer, cancelBtn);
        buttons.setAlignment(Pos.CENTER_LEFT);

        root = new VBox(10, titleLabel, messageLabel, progressBar, buttons);
        root.setPadding(new Insets(16, 18, 14, 18));
        root.setPrefWidth(440);
    }

    /**
     * Opens the dialog without blocking. owner may be null (then the dialog is application-modal);
     * confirmPrompt, when not null, is asked before a cancel goes through.
     */
    public void show(Window owner, String title, String message, String confirmPrompt, Runnable onCancel) {
        onFx(() -> {
            this.confirmPrompt = confirmPrompt;
            this.onCancel = onCancel;
            ensureStage(owner);
            stage.setTitle(title != null ? title : "");
            titleLabel.setText(title != null ? title : "");
            messageLabel.setText(message != null ? message : "");
            countLabel.setText("");
            progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            cancelBtn.setDisable(false);
            if (!stage.isShowing()) {
                stage.show();
            }
            stage.toFront();
        });
    }

    public void updateMessage(String message) {
        onFx(() -> messageLabel.setText(message != null ? message : ""));
    }

    /** A positive total shows current/total on the bar; otherwise the bar stays indeterminate. */
    public void updateProgress(int current, int total, String message) {
        onFx(() -> {
            if (total > 0) {
                progressBar.setProgress(Math.max(0, Math.min(1.0, (double) current / total)));
                countLabel.setText(current + " / " + total);
            } else {
                progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                countLabel.setText("");
            }
            if (message != null) {
                messageLabel.setText(message);
            }
        });
    }

    /** Closes the dialog without running onCancel. Safe when it is not showing. */
    public void hide() {
        onFx(() -> {
            onCancel = null;
            if (stage != null && stage.isShowing()) {
                stage.hide();
            }
        });
    }

    private void ensureStage(Window owner) {
        if (stage != null && stageOwner == owner) return;
        if (stage != null && stage.isShowing()) {
            stage.hide();
        }
        Stage s = new Stage();
        if (owner != null) {
            s.initOwner(owner);
            s.initModality(Modality.WINDOW_MODAL);
        } else {
            s.initModality(Modality.APPLICATION_MODAL);
        }
        s.setResizable(false);
        // Closing the window counts as Cancel; the close itself is left to requestCancel.
        s.setOnCloseRequest(e -> {
            e.consume();
            requestCancel();
        });
        if (root.getScene() != null) {
            // The content moves from the old stage's scene to the new one.
            root.getScene().setRoot(new Region());
        }
        Scene scene = new Scene(root);
        java.net.URL cssUrl = TaskProgressDialog.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }
        s.setScene(scene);
        if (owner instanceof Stage ownerStage && !ownerStage.getIcons().isEmpty()) {
            s.getIcons().setAll(ownerStage.getIcons());
        }
        stage = s;
        stageOwner = owner;
    }

    /** Cancel by button or window close: confirm when a prompt was given, then hide and run onCancel. */
    private void requestCancel() {
        if (onCancel == null && (stage == null || !stage.isShowing())) return;
        if (confirmPrompt != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            if (stage != null && stage.isShowing()) {
                alert.initOwner(stage);
            }
            alert.setTitle(stage != null ? stage.getTitle() : "");
            alert.setHeaderText(null);
            alert.setContentText(confirmPrompt);
            ButtonType yesBtn = new ButtonType(I18n.get("dialog.confirm.yes"), ButtonBar.ButtonData.OK_DONE);
            ButtonType noBtn = new ButtonType(I18n.get("dialog.confirm.no"), ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(yesBtn, noBtn);
            DialogHelper.styleAlert(alert);
            Optional<ButtonType> res = alert.showAndWait();
            if (res.isEmpty() || res.get() != yesBtn) {
                return;
            }
        }
        logger.info("[ACTION] Progress dialog cancelled: {}", titleLabel.getText());
        Runnable cb = onCancel;
        onCancel = null;
        if (stage != null) {
            stage.hide();
        }
        if (cb != null) {
            cb.run();
        }
    }

    private static void onFx(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
