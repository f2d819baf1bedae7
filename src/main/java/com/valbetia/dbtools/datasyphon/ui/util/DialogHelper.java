/*
 * Builds and styles JavaFX alerts and dialogs so they share one stylesheet, the application window
 * icon, button style classes and a round icon graphic chosen by alert type. The creation methods
 * set only the non-null title, header and content, then route through styleAlert. styleAlert
 * applies the stylesheet and the type graphic, and runs the icon and button styling both right
 * away and again when the dialog is about to show. The window icon is loaded once into a static
 * field and reused by every later dialog. The class also asks the user how to handle an object
 * that failed during execution: it runs that prompt on the JavaFX thread and blocks the calling
 * thread until a resolution comes back.
 */
package com.valbetia.dbtools.datasyphon.ui.util;

import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolution;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

/**
 * Helper to create consistently styled Alert dialogs.
 */
public class DialogHelper {

    /**
     * Window icon shared by all dialogs. It stays null until a stage first needs an icon, then
     * holds the first resource found, so later dialogs reuse it without reloading. If neither
     * resource exists it stays null, and loading is tried again on each call.
     */
    private static javafx.scene.image.Image appIcon = null;

    public static Alert createAlert(Alert.AlertType type, String content) {
        // Passes null title and header, which are skipped below, so the Alert keeps whatever
        // defaults its constructor set for the type.
        return createAlert(type, null, null, content);
    }

    public static Alert createAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        // Null arguments are not set, leaving the values the Alert constructor chose.
        if (title != null) {
            alert.setTitle(title);
        }
        if (header != null) {
            alert.setHeaderText(header);
        }
        if (content != null) {
            alert.setContentText(content);
        }

        styleAlert(alert);
        return alert;
    }

    /**
     * Styles any dialog consistently with CSS and themed window icon.
     */
    public static void styleDialog(javafx.scene.control.Dialog<?> dialog) {
        // Applies the same stylesheet and window-icon steps as styleAlert, but no type graphic or
        // button classes, for dialogs that are not Alerts.
        if (dialog == null) return;
        javafx.scene.control.DialogPane dialogPane = dialog.getDialogPane();
        
        java.net.URL cssUrl = DialogHelper.class.getResource("/styles/app.css");
        // The contains check stops repeated styling of one dialog from adding the same stylesheet
        // twice.
        if (cssUrl != null && !dialogPane.getStylesheets().contains(cssUrl.toExternalForm())) {
            dialogPane.getStylesheets().add(cssUrl.toExternalForm());
        }

        try {
            // If the pane has no scene yet, or its window is not a Stage, the exception is
            // swallowed below and the icon is simply not set.
            javafx.stage.Stage stage = (javafx.stage.Stage) dialogPane.getScene().getWindow();
            // An icon that is already present is left alone, so a dialog styled twice, or one
            // given its own icon, keeps that icon.
            if (stage != null && stage.getIcons().isEmpty()) {
                if (appIcon == null) {
                    // The minimalist icon is preferred; the second resource is only a fallback.
                    java.io.InputStream is = DialogHelper.class.getResourceAsStream("/app-icon-minimalist.png");
                    if (is == null) {
                        is = DialogHelper.class.getResourceAsStream("/app-icon.png");
                    }
                    if (is != null) {
                        appIcon = new javafx.scene.image.Image(is);
                        is.close();
                    }
                }
                if (appIcon != null) {
                    stage.getIcons().add(appIcon);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    public static void styleAlert(Alert alert) {
        if (alert == null) return;

        // Call this before the alert is shown. The onShowing handler installed here replaces any
        // earlier one, and a handler the caller sets afterwards would replace this one in turn.
        DialogPane dialogPane = alert.getDialogPane();
        
        java.net.URL cssUrl = DialogHelper.class.getResource("/styles/app.css");
        if (cssUrl != null && !dialogPane.getStylesheets().contains(cssUrl.toExternalForm())) {
            dialogPane.getStylesheets().add(cssUrl.toExternalForm());
        }

        // Runs now for anything already in place, and again from onShowing for anything not ready
        // yet. Both passes only add what is missing, thanks to the isEmpty and contains checks.
        applyStageIconAndButtons(alert);

        // Fallback for themed icon loading before scene is realized
        alert.setOnShowing(ev -> applyStageIconAndButtons(alert));

        // Insert a themed icon matching the alert type
        dialogPane.setGraphic(createThemedGraphic(alert.getAlertType()));
    }

    /**
     * Sets the window icon and tags buttons by their ButtonData. Because styleAlert runs it twice
     * per alert, every step only adds what is missing.
     */
    private static void applyStageIconAndButtons(Alert alert) {
        if (alert == null) return;
        DialogPane dialogPane = alert.getDialogPane();

        // Add window title bar icon if scene is available
        try {
            javafx.stage.Stage stage = (javafx.stage.Stage) dialogPane.getScene().getWindow();
            if (stage != null && stage.getIcons().isEmpty()) {
                if (appIcon == null) {
                    java.io.InputStream is = DialogHelper.class.getResourceAsStream("/app-icon-minimalist.png");
                    if (is == null) {
                        is = DialogHelper.class.getResourceAsStream("/app-icon.png");
                    }
                    if (is != null) {
                        appIcon = new javafx.scene.image.Image(is);
                        is.close();
                    }
                }
                if (appIcon != null) {
                    stage.getIcons().add(appIcon);
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        // OK_DONE and YES buttons get accent, and CANCEL_CLOSE and NO buttons get button-outlined.
        // Buttons with any other ButtonData keep their classes unchanged.
        for (javafx.scene.control.ButtonType bt : dialogPane.getButtonTypes()) {
            javafx.scene.control.Button btn = (javafx.scene.control.Button) dialogPane.lookupButton(bt);
            // Button types that have no realized button give null here and are skipped.
            if (btn != null) {
                if (bt.getButtonData() == javafx.scene.control.ButtonBar.ButtonData.OK_DONE || 
                    bt.getButtonData() == javafx.scene.control.ButtonBar.ButtonData.YES) {
                    if (!btn.getStyleClass().contains("accent")) {
                        btn.getStyleClass().add("accent");
                    }
                } else if (bt.getButtonData() == javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE || 
                           bt.getButtonData() == javafx.scene.control.ButtonBar.ButtonData.NO) {
                    if (!btn.getStyleClass().contains("button-outlined")) {
                        btn.getStyleClass().add("button-outlined");
                    }
                }
            }
        }
    }

    /**
     * Creates a success Alert dialog (information alert with a green check icon).
     */
    public static Alert createSuccessAlert(String content) {
        return createSuccessAlert(null, null, content);
    }

    /**
     * Creates a success Alert dialog with title, header, and content.
     */
    public static Alert createSuccessAlert(String title, String header, String content) {
        // Uses the INFORMATION type, so the check graphic replaces the info graphic that
        // styleAlert installs.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        if (title != null) {
            alert.setTitle(title);
        }
        if (header != null) {
            alert.setHeaderText(header);
        }
        if (content != null) {
            alert.setContentText(content);
        }

        styleSuccessAlert(alert);
        return alert;
    }

    /**
     * Styles an alert with the green success icon graphic.
     */
    public static void styleSuccessAlert(Alert alert) {
        if (alert == null) return;
        styleAlert(alert);
        // Must come after styleAlert, which sets the type graphic; setting the check graphic
        // afterwards overwrites it.
        alert.getDialogPane().setGraphic(createSuccessGraphic());
    }

    /**
     * Returns a new node on each call, because a JavaFX node can have only one parent. The 30px
     * icon sits centred in a 46x46 pane whose 50% background radius makes the pane round.
     */
    public static javafx.scene.layout.StackPane createSuccessGraphic() {
        org.kordamp.ikonli.javafx.FontIcon fontIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CHECK_CIRCLE);
        fontIcon.setIconSize(30);
        fontIcon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #3fb950; -fx-fill: #3fb950;");

        String circleBg = "-fx-background-color: rgba(63, 185, 80, 0.16); -fx-background-radius: 50%;";
        
        javafx.scene.layout.StackPane container = new javafx.scene.layout.StackPane(fontIcon);
        container.setStyle(circleBg);
        container.setPrefSize(46, 46);
        container.setMaxSize(46, 46);
        container.setAlignment(javafx.geometry.Pos.CENTER);
        // An 8px margin on every side keeps the icon clear of the circle's edge: 30 + 2 × 8 = 46,
        // which matches the pane size.
        javafx.scene.layout.StackPane.setMargin(fontIcon, new javafx.geometry.Insets(8));
        
        return container;
    }

    /**
     * Picks the icon and tint by alert type. ERROR, WARNING and CONFIRMATION each get their own;
     * INFORMATION, NONE or any other value, including null, falls through to the info icon.
     */
    private static javafx.scene.layout.StackPane createThemedGraphic(Alert.AlertType type) {
        org.kordamp.ikonli.javafx.FontIcon fontIcon = null;
        String circleBg = "";

        if (type == Alert.AlertType.ERROR) {
            fontIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.X_CIRCLE);
            fontIcon.setIconSize(30);
            fontIcon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #f85149; -fx-fill: #f85149;");
            circleBg = "-fx-background-color: rgba(248, 81, 73, 0.16); -fx-background-radius: 50%;";
        } else if (type == Alert.AlertType.WARNING) {
            fontIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.ALERT_TRIANGLE);
            fontIcon.setIconSize(30);
            fontIcon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #d29922; -fx-fill: #d29922;");
            circleBg = "-fx-background-color: rgba(210, 153, 34, 0.16); -fx-background-radius: 50%;";
        } else if (type == Alert.AlertType.CONFIRMATION) {
            fontIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.HELP_CIRCLE);
            fontIcon.setIconSize(30);
            fontIcon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #58a6ff; -fx-fill: #58a6ff;");
            circleBg = "-fx-background-color: rgba(88, 166, 255, 0.16); -fx-background-radius: 50%;";
        } else {
            // INFORMATION and any other type
            fontIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.INFO);
            fontIcon.setIconSize(30);
            fontIcon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #388bfd; -fx-fill: #388bfd;");
            circleBg = "-fx-background-color: rgba(56, 139, 253, 0.16); -fx-background-radius: 50%;";
        }
        
        // Same 46x46 round container layout as createSuccessGraphic.
        javafx.scene.layout.StackPane container = new javafx.scene.layout.StackPane(fontIcon);
        container.setStyle(circleBg);
        container.setPrefSize(46, 46);
        container.setMaxSize(46, 46);
        container.setAlignment(javafx.geometry.Pos.CENTER);
        javafx.scene.layout.StackPane.setMargin(fontIcon, new javafx.geometry.Insets(8));
        
        return container;
    }

    /**
     * Displays a dialog to the user asking how to resolve an object execution failure.
     * Can be safely invoked from any background thread.
     *
     * @param entry details of the error.
     * @return Resolution decision.
     */
    public static ErrorResolution showErrorResolutionDialog(FailedObjectEntry entry) {
        // On the JavaFX thread the prompt runs directly. showAndWait opens a nested event loop
        // there, so the UI keeps processing events while it waits.
        if (javafx.application.Platform.isFxApplicationThread()) {
            return promptErrorResolution(entry);
        } else {
            // From any other thread the dialog is posted to the JavaFX thread, and the caller
            // blocks on this future until the user answers.
            java.util.concurrent.CompletableFuture<ErrorResolution> future = new java.util.concurrent.CompletableFuture<>();
            javafx.application.Platform.runLater(() -> {
                try {
                    future.complete(promptErrorResolution(entry));
                } catch (Throwable t) {
                    future.complete(ErrorResolution.CANCEL);
                }
            });
            try {
                // get() has no timeout; an interruption or an execution error is reported as
                // CANCEL.
                return future.get();
            } catch (Exception e) {
                return ErrorResolution.CANCEL;
            }
        }
    }

    /**
     * Displays a simple error dialog, optionally owned by the given window.
     */
    public static void showError(javafx.stage.Window owner, String title, String content) {
        Alert alert = createAlert(Alert.AlertType.ERROR, title, null, content);
        // initOwner has to be called before the alert is shown, so it comes before showAndWait.
        if (owner != null) {
            alert.initOwner(owner);
        }
        // Blocks until the user closes the alert.
        alert.showAndWait();
    }

    /**
     * Must run on the JavaFX thread, which showErrorResolutionDialog arranges.
     */
    private static ErrorResolution promptErrorResolution(FailedObjectEntry entry) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(I18n.get("dialog.error.title"));
        alert.setHeaderText(I18n.get("dialog.error.header", entry.getObjectName(), entry.getObjectType()));
        
        String phase = entry.getPhase();
        String errorMsg = entry.getErrorMessage();
        alert.setContentText(I18n.get("dialog.error.content", phase, errorMsg));

        // The button data drives styleAlert's classes: Ignore (OK_DONE) gets accent, Cancel
        // (CANCEL_CLOSE) gets button-outlined, and Ignore All (OTHER) gets none.
        ButtonType ignoreBtn = new ButtonType(I18n.get("dialog.error.btn.ignore"), ButtonBar.ButtonData.OK_DONE);
        ButtonType ignoreAllBtn = new ButtonType(I18n.get("dialog.error.btn.ignore_all"), ButtonBar.ButtonData.OTHER);
        ButtonType cancelBtn = new ButtonType(I18n.get("dialog.error.btn.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        
        // setAll replaces the confirmation alert's default buttons. It has to run before
        // styleAlert so the class pass sees these three buttons.
        alert.getButtonTypes().setAll(ignoreBtn, ignoreAllBtn, cancelBtn);

        styleAlert(alert);

        DialogPane pane = alert.getDialogPane();
        // The classes below are added on top of those styleAlert just assigned. Ignore ends with
        // accent, button-outlined and warning, and Cancel ends with button-outlined and danger.
        Button btnIgnore = (Button) pane.lookupButton(ignoreBtn);
        if (btnIgnore != null) {
            btnIgnore.getStyleClass().addAll("button-outlined", "warning");
        }
        Button btnIgnoreAll = (Button) pane.lookupButton(ignoreAllBtn);
        if (btnIgnoreAll != null) {
            btnIgnoreAll.getStyleClass().addAll("button-outlined", "accent");
        }
        Button btnCancel = (Button) pane.lookupButton(cancelBtn);
        if (btnCancel != null) {
            btnCancel.getStyleClass().addAll("danger");
        }

        // The SQL panel is attached only when the failed SQL is non-null and not blank, and it
        // starts collapsed.
        if (entry.getFailedSql() != null && !entry.getFailedSql().isBlank()) {
            javafx.scene.control.TextArea textArea = new javafx.scene.control.TextArea(entry.getFailedSql());
            textArea.setEditable(false);
            textArea.setWrapText(true);
            textArea.setPrefRowCount(8);
            textArea.setStyle("-fx-font-family: monospace; -fx-font-size: 11.5px;");

            javafx.scene.layout.VBox expContent = new javafx.scene.layout.VBox(6);
            javafx.scene.control.Label sqlLabel = new javafx.scene.control.Label(I18n.get("dialog.error.sql_label"));
            sqlLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11.5px;");
            expContent.getChildren().addAll(sqlLabel, textArea);

            pane.setExpandableContent(expContent);
            pane.setExpanded(false);
        }

        // Only the two ignore buttons map to their own resolutions. The Cancel button, any other
        // way of closing the dialog, or an empty result all give CANCEL.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            if (result.get() == ignoreBtn) {
                return ErrorResolution.IGNORE;
            } else if (result.get() == ignoreAllBtn) {
                return ErrorResolution.IGNORE_ALL;
            }
        }
        return ErrorResolution.CANCEL;
    }
}
