/*
 * Builds and shows a modal window for saving the caller's current profile to a file, exporting a
 * shareable copy, loading a profile from the recent list or from a browsed file, and pruning the
 * recent list. The caller hands over its live configuration through a Supplier that is read again
 * on every save or share click. A loaded profile goes back through a callback, after which the
 * window closes. The table's items list is a copy of RecentProfileManager's entries and is
 * replaced with setAll after every change to that store, so the two stay in step.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own: each call to show builds a fresh Stage, and all widgets and handlers
 * share data only through local variables captured by the lambdas.
 */
public class ProfileManagerDialog {

    private static final Logger logger = LoggerFactory.getLogger(ProfileManagerDialog.class);

    /**
     * Adapter for callers that do not need the source file: it wraps the one-argument callback in
     * a BiConsumer that drops the File. A null callback is tolerated because the wrapper checks it
     * before calling.
     */
    public static void show(Window owner, Supplier<FullProfileConfig> currentConfigSupplier, Consumer<FullProfileConfig> onProfileLoaded) {
        show(owner, currentConfigSupplier, (cfg, f) -> {
            if (onProfileLoaded != null) {
                onProfileLoaded.accept(cfg);
            }
        });
    }

    /**
     * Returns as soon as the stage is shown rather than waiting for it to close, so any result
     * reaches the caller only through onProfileLoaded. APPLICATION_MODAL still blocks input to the
     * application's other windows while this one is open.
     */
    public static void show(Window owner, Supplier<FullProfileConfig> currentConfigSupplier, BiConsumer<FullProfileConfig, File> onProfileLoaded) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(I18n.get("profile.dialog.title"));
        stage.setMinWidth(640);
        stage.setMinHeight(480);

        // Tries the minimalist icon first and falls back to the plain one; if neither resource is
        // on the classpath, the stage simply gets no icon of its own.
        InputStream iconStream = ProfileManagerDialog.class.getResourceAsStream("/app-icon-minimalist.png");
        if (iconStream == null) iconStream = ProfileManagerDialog.class.getResourceAsStream("/app-icon.png");
        if (iconStream != null) {
            stage.getIcons().add(new Image(iconStream));
            try { iconStream.close(); } catch (IOException ignored) {}
        }

        VBox root = new VBox(15);
        root.setPadding(new Insets(20));

        Label headerLabel = new Label();
        I18n.bind(headerLabel, "profile.dialog.title");
        headerLabel.getStyleClass().add("title-3");

        // Action Toolbar
        HBox toolBar = new HBox(12);
        toolBar.setAlignment(Pos.CENTER_LEFT);

        Button saveCurrentBtn = new Button();
        I18n.bind(saveCurrentBtn, "profile.save.title");
        saveCurrentBtn.getStyleClass().addAll("button-outlined", "success");

        Button browseBtn = new Button();
        I18n.bind(browseBtn, "profile.btn.browse");
        browseBtn.getStyleClass().addAll("button-outlined", "accent");

        Button shareBtn = new Button();
        I18n.bind(shareBtn, "profile.btn.share");
        shareBtn.getStyleClass().addAll("button-outlined");

        toolBar.getChildren().addAll(saveCurrentBtn, shareBtn, browseBtn);

        Label recentLbl = new Label();
        I18n.bind(recentLbl, "profile.recent.title");
        recentLbl.getStyleClass().add("title-4");

        // Recent Profile Table
        TableView<RecentProfileManager.RecentEntry> table = new TableView<>();
        // Copies the current recent entries into a new observable list, so later changes to
        // RecentProfileManager do not appear until a handler calls items.setAll.
        ObservableList<RecentProfileManager.RecentEntry> items = FXCollections.observableArrayList(RecentProfileManager.getRecentProfiles());
        table.setItems(items);
        table.setPlaceholder(new Label(I18n.get("profile.recent.empty")));

        TableColumn<RecentProfileManager.RecentEntry, String> nameCol = new TableColumn<>();
        I18n.bind(nameCol, "profile.col.name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(160);

        TableColumn<RecentProfileManager.RecentEntry, String> typeCol = new TableColumn<>();
        I18n.bind(typeCol, "profile.col.dbtype");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDbType()));
        typeCol.setPrefWidth(100);

        TableColumn<RecentProfileManager.RecentEntry, String> pathCol = new TableColumn<>();
        I18n.bind(pathCol, "profile.col.path");
        pathCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFilePath()));
        pathCol.setPrefWidth(220);

        TableColumn<RecentProfileManager.RecentEntry, String> dateCol = new TableColumn<>();
        I18n.bind(dateCol, "profile.col.date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFormattedDate()));
        dateCol.setPrefWidth(120);

        // Numbering index column
        TableColumn<RecentProfileManager.RecentEntry, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(52);
        indexCol.setMaxWidth(65);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        // The index column has no cell value; each cell takes its number from its row position,
        // getIndex() + 1. Numbering therefore follows the displayed order, and after sorting by
        // another column the third visible row still shows 3. Empty cells are cleared because
        // cells are reused while the table scrolls.
        indexCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });

        table.getColumns().addAll(indexCol, nameCol, typeCol, pathCol, dateCol);
        VBox.setVgrow(table, Priority.ALWAYS);

        // Bottom Actions Bar
        HBox bottomBar = new HBox(12);
        bottomBar.setAlignment(Pos.CENTER_RIGHT);

        Button removeBtn = new Button();
        I18n.bind(removeBtn, "profile.btn.remove");
        removeBtn.getStyleClass().addAll("button-outlined", "danger");
        // Remove and load stay disabled until a row is selected, so their handlers normally see a
        // non-null selection; the null checks inside still guard the double-click path.
        removeBtn.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());

        Button loadBtn = new Button();
        I18n.bind(loadBtn, "profile.btn.load_selected");
        loadBtn.getStyleClass().addAll("button-outlined", "success");
        loadBtn.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());

        Button closeBtn = new Button();
        I18n.bind(closeBtn, "profile.btn.close");
        closeBtn.getStyleClass().addAll("button-outlined");
        closeBtn.setOnAction(e -> stage.close());

        bottomBar.getChildren().addAll(removeBtn, loadBtn, closeBtn);

        // Handle actions
        saveCurrentBtn.setOnAction(e -> {
            // A null config yields an empty name, and the literal "->" is treated the same as a
            // blank name: each of these routes the user through the name prompt.
            FullProfileConfig cfg = currentConfigSupplier.get();
            String profName = cfg != null ? cfg.getProfileName() : "";
            if (profName == null || profName.isBlank() || profName.equals("->")) {
                TextInputDialog nameDialog = new TextInputDialog("New Replication Profile");
                nameDialog.setTitle(I18n.get("profile.dialog.name.title"));
                nameDialog.setHeaderText(I18n.get("profile.dialog.name.header"));
                nameDialog.setContentText(I18n.get("profile.dialog.name.prompt"));
                DialogHelper.styleDialog(nameDialog);
                java.util.Optional<String> nameResult = nameDialog.showAndWait();
                // Cancelling the prompt, or entering only whitespace, abandons the save before any
                // file chooser opens.
                if (nameResult.isEmpty() || nameResult.get().trim().isEmpty()) {
                    return;
                }
                profName = nameResult.get().trim();
                // The new name is written straight into the supplied config object, so the
                // caller's configuration keeps it even if the user then cancels the file chooser.
                if (cfg != null) {
                    cfg.setProfileName(profName);
                }
            }

            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.get("profile.save.title"));
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("DataSyphon Profile (*.syphon)", "*.syphon"),
                    new FileChooser.ExtensionFilter("XML Files (*.xml)", "*.xml"),
                    new FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
            );
            // Strips a trailing .syphon or .xml, ignoring case, so the chooser does not propose a
            // doubled extension; for example "Orders.SYPHON" becomes "Orders".
            String defaultName = (profName != null && !profName.isBlank()) ? profName.replaceAll("(?i)\\.(syphon|xml)$", "") : "datasyphon_profile";
            chooser.setInitialFileName(defaultName);

            java.io.File file = chooser.showSaveDialog(stage);
            if (file != null) {
                // Prevent .syphon.syphon duplication if it already ends with .syphon
                String path = file.getAbsolutePath();
                // Some choosers append the selected filter's extension to a name that already has
                // it; the loop trims repeats until one remains, turning "a.syphon.syphon.syphon"
                // into "a.syphon".
                while (path.endsWith(".syphon.syphon")) {
                    path = path.substring(0, path.length() - ".syphon".length());
                }
                // The check is case-sensitive and accepts only .syphon or .xml, so "a.txt" becomes
                // "a.txt.syphon" and "a.XML" becomes "a.XML.syphon".
                if (!path.endsWith(".syphon") && !path.endsWith(".xml")) {
                    path += ".syphon";
                }
                file = new java.io.File(path);

                try {
                    // The catch below covers both the write and the recent-list update, so a
                    // failure in addRecentProfile after a successful write is still reported as an
                    // error.
                    ProfileXmlManager.saveProfile(cfg, file);
                    // Records the entry under its absolute path, with the enum constant's name as
                    // the type, or the literal "MULTI" when the config has no database type.
                    RecentProfileManager.addRecentProfile(cfg.getProfileName(), file.getAbsolutePath(), cfg.getDatabaseType() != null ? cfg.getDatabaseType().name() : "MULTI");
                    // Refreshes the table so the saved file shows up without reopening the dialog.
                    items.setAll(RecentProfileManager.getRecentProfiles());
                    logger.info("[ACTION] Saved Profile Configuration to file: {}", file.getAbsolutePath());

                    Alert alert = new Alert(Alert.AlertType.INFORMATION, I18n.get("profile.save.success", file.getName()));
                    DialogHelper.styleSuccessAlert(alert);
                    // show() rather than showAndWait(), so the handler returns immediately and the
                    // manager window stays usable behind the message.
                    alert.show();
                } catch (Exception ex) {
                    logger.error("[ACTION] Failed to save profile to file: {}", file.getAbsolutePath(), ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                }
            }
        });

        // Export follows the same naming flow as save, but it writes through exportShareProfile.
        // It never touches the recent list, so the table is not refreshed here.
        shareBtn.setOnAction(e -> {
            FullProfileConfig cfg = currentConfigSupplier.get();
            String profName = cfg != null ? cfg.getProfileName() : "";
            if (profName == null || profName.isBlank() || profName.equals("->")) {
                TextInputDialog nameDialog = new TextInputDialog("Shared Replication Profile");
                nameDialog.setTitle(I18n.get("profile.dialog.name.title"));
                nameDialog.setHeaderText(I18n.get("profile.dialog.name.header"));
                nameDialog.setContentText(I18n.get("profile.dialog.name.prompt"));
                DialogHelper.styleDialog(nameDialog);
                java.util.Optional<String> nameResult = nameDialog.showAndWait();
                if (nameResult.isEmpty() || nameResult.get().trim().isEmpty()) {
                    return;
                }
                profName = nameResult.get().trim();
                if (cfg != null) {
                    cfg.setProfileName(profName);
                }
            }

            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.get("profile.share.title"));
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Shareable DataSyphon Profile (*.syphon)", "*.syphon"),
                    new FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
            );
            // Adds a "_shared" suffix after stripping any extension, so "Orders.xml" proposes
            // "Orders_shared", and an empty name falls back to "shared_profile".
            String defaultName = (profName != null && !profName.isBlank()) ? profName.replaceAll("(?i)\\.(syphon|xml)$", "") + "_shared" : "shared_profile";
            chooser.setInitialFileName(defaultName);

            java.io.File file = chooser.showSaveDialog(stage);
            if (file != null) {
                String path = file.getAbsolutePath();
                // Only .syphon is accepted here and there is no de-duplication loop, so "x.xml"
                // becomes "x.xml.syphon".
                if (!path.endsWith(".syphon")) {
                    path += ".syphon";
                }
                file = new java.io.File(path);

                try {
                    ProfileXmlManager.exportShareProfile(cfg, file);
                    logger.info("[ACTION] Exported Shareable Profile to file: {}", file.getAbsolutePath());

                    Alert alert = new Alert(Alert.AlertType.INFORMATION, I18n.get("profile.share.success", file.getName()));
                    DialogHelper.styleSuccessAlert(alert);
                    alert.show();
                } catch (Exception ex) {
                    logger.error("[ACTION] Failed to export share profile to file: {}", file.getAbsolutePath(), ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                }
            }
        });

        // Shared by the load button and the table's double-click, so both paths behave the same
        // way.
        Runnable loadSelected = () -> {
            RecentProfileManager.RecentEntry sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                java.io.File file = new java.io.File(sel.getFilePath());
                // A missing file is not an exception path: the user is warned and the entry is
                // dropped from the recent list, so a stale row does not stay in the table.
                if (file.exists()) {
                    try {
                        FullProfileConfig profile = ProfileXmlManager.loadProfile(file);
                        // Records the entry again using the name and type read from the file
                        // itself, rather than the values shown in the table row.
                        RecentProfileManager.addRecentProfile(profile.getProfileName(), file.getAbsolutePath(), profile.getDatabaseType() != null ? profile.getDatabaseType().name() : "MULTI");
                        logger.info("[ACTION] Loaded Profile Configuration from recent entry: {}", file.getAbsolutePath());
                        // The callback runs before the stage closes. If it throws, the catch below
                        // shows an error and the dialog stays open.
                        if (onProfileLoaded != null) {
                            onProfileLoaded.accept(profile, file);
                        }
                        stage.close();
                    } catch (Exception ex) {
                        logger.error("[ACTION] Failed to load profile from recent entry: {}", file.getAbsolutePath(), ex);
                        Alert alert = new Alert(Alert.AlertType.ERROR, "Error loading profile: " + ex.getMessage());
                        DialogHelper.styleAlert(alert);
                        alert.show();
                    }
                } else {
                    logger.warn("[ACTION] Recent profile file not found: {}", sel.getFilePath());
                    Alert alert = new Alert(Alert.AlertType.WARNING, "File not found: " + sel.getFilePath());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                    RecentProfileManager.removeRecentProfile(sel.getFilePath());
                    // Reloads the table from the store after the removal, because items is a
                    // separate copy.
                    items.setAll(RecentProfileManager.getRecentProfiles());
                }
            }
        };

        // Fires on a double-click anywhere in the table, including the header or empty space below
        // the rows. In those cases loadSelected still acts on whichever row is currently selected,
        // if any.
        table.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                loadSelected.run();
            }
        });

        loadBtn.setOnAction(e -> loadSelected.run());

        removeBtn.setOnAction(e -> {
            RecentProfileManager.RecentEntry sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                logger.info("[ACTION] Removed recent profile entry: {}", sel.getFilePath());
                // Entries are identified by file path, so removal drops the entry whose path
                // matches the selected row.
                RecentProfileManager.removeRecentProfile(sel.getFilePath());
                items.setAll(RecentProfileManager.getRecentProfiles());
            }
        });

        // Opens whatever file the user picks, with no check on its extension. A successful load is
        // recorded in the recent list and passed to the callback exactly as in loadSelected.
        browseBtn.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.get("profile.load.title"));
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("DataSyphon Profile (*.syphon)", "*.syphon"),
                    new FileChooser.ExtensionFilter("XML Files (*.xml)", "*.xml"),
                    new FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
            );
            java.io.File file = chooser.showOpenDialog(stage);
            if (file != null) {
                try {
                    // No exists() check is made here, because the open dialog only returns an
                    // existing selection; a parse failure lands in the catch and leaves the window
                    // open.
                    FullProfileConfig profile = ProfileXmlManager.loadProfile(file);
                    RecentProfileManager.addRecentProfile(profile.getProfileName(), file.getAbsolutePath(), profile.getDatabaseType() != null ? profile.getDatabaseType().name() : "MULTI");
                    logger.info("[ACTION] Loaded Profile Configuration from browsed file: {}", file.getAbsolutePath());
                    if (onProfileLoaded != null) {
                        onProfileLoaded.accept(profile, file);
                    }
                    stage.close();
                } catch (Exception ex) {
                    logger.error("[ACTION] Failed to load profile from browsed file: {}", file.getAbsolutePath(), ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Error loading profile: " + ex.getMessage());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                }
            }
        });

        root.getChildren().addAll(headerLabel, toolBar, new Separator(), recentLbl, table, bottomBar);
        // The initial 720 by 500 size sits above the 640 by 480 minimum set on the stage, and the
        // table's ALWAYS vertical grow lets it take any extra height.
        Scene scene = new Scene(root, 720, 500);

        stage.setScene(scene);
        // Non-blocking show; control returns to the caller at once, while the handlers above run
        // later on the JavaFX application thread.
        stage.show();
    }
}
