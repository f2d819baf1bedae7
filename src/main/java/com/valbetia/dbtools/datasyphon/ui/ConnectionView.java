/*
 * The wizard's first step: a profile name, one database type for both sides, and a source and a
 * target connection form (host, port, database, schema, user, password and an optional JDBC URL
 * that overrides the built one). Each side has its own Test button, and the wizard's Next button
 * tests both through testBothConnections. Tests run on virtual threads through
 * ConnectionManager.testConnection, and their results come back on the FX thread. A side counts
 * as tested only while nothing on it has changed since it passed, so isConnectionTestedAndValid
 * turns false as soon as a field or the type is edited. The configs handed out by
 * getSourceConfig and getTargetConfig are built fresh from the form on every call.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VBox with a header row above the two side-by-side connection cards. Nothing in it grows
 * vertically, because the console below takes the remaining height of step 1.
 */
public class ConnectionView extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionView.class);

    private final TextField profileNameField = new TextField();
    private final ComboBox<DatabaseType> typeCombo = new ComboBox<>();
    private final SideForm sourceForm;
    private final SideForm targetForm;

    /**
     * True once the user has typed a profile name of their own. While false, the name field
     * follows the two database names as "src -> tgt".
     */
    private boolean profileNameTyped = false;
    /** Set while the view itself writes the name field, so that write is not taken as typing. */
    private boolean composingName = false;

    /**
     * Identifies the current testBothConnections run. cancelActiveTest and every new run move it
     * on, and a worker only reports back while its own token is still current.
     */
    private final AtomicLong testToken = new AtomicLong();
    private volatile Thread activeTestThread;

    private Runnable onHelpRequested;

    public ConnectionView() {
        setSpacing(8);
        setPadding(new Insets(10, 12, 8, 12));

        sourceForm = new SideForm("SOURCE", "conn.source.title", Feather.DATABASE);
        targetForm = new SideForm("TARGET", "conn.target.title", Feather.HARD_DRIVE);

        typeCombo.getItems().setAll(DatabaseType.values());
        typeCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(DatabaseType type) {
                return type != null ? type.getDisplayName() : "";
            }

            @Override
            public DatabaseType fromString(String s) {
                return null;
            }
        });
        typeCombo.setValue(DatabaseType.ORACLE);
        sourceForm.showDefaultPort(DatabaseType.ORACLE);
        targetForm.showDefaultPort(DatabaseType.ORACLE);
        // A port still showing the old type's default follows the new type; a port the user typed
        // is kept. Both sides become untested, because the driver and URL change with the type.
        typeCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV == null) return;
            sourceForm.followTypePort(oldV, newV);
            targetForm.followTypePort(oldV, newV);
            sourceForm.invalidate();
            targetForm.invalidate();
            logger.info("[ACTION] Database type set to {}", newV.getDisplayName());
        });

        profileNameField.textProperty().addListener((obs, o, n) -> {
            if (!composingName) {
                // Clearing the field hands the name back to the automatic "src -> tgt" form.
                profileNameTyped = n != null && !n.isBlank();
                if (!profileNameTyped) composeProfileName();
            }
        });
        composeProfileName();

        getChildren().addAll(createHeaderRow(), createFormsRow());
    }

    private HBox createHeaderRow() {
        Label title = new Label();
        I18n.bind(title, "conn.title");
        title.getStyleClass().add("title-3");
        FontIcon titleIcon = new FontIcon(Feather.LINK);
        titleIcon.getStyleClass().add("text-muted");
        title.setGraphic(titleIcon);

        Label nameLbl = new Label();
        I18n.bind(nameLbl, "conn.profile.name");
        nameLbl.getStyleClass().add("text-muted");
        I18n.bindPrompt(profileNameField, "conn.profile.name.prompt");
        profileNameField.setPrefColumnCount(22);

        Label typeLbl = new Label();
        I18n.bind(typeLbl, "conn.db.type");
        typeLbl.getStyleClass().add("text-muted");
        typeCombo.setPrefWidth(150);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined", "small");
        helpBtn.setStyle("-fx-padding: 3px 7px;");
        Tooltip helpTip = new Tooltip();
        I18n.bind(helpTip, "conn.help.tooltip");
        helpBtn.setTooltip(helpTip);
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        HBox row = new HBox(10, title, spacer, nameLbl, profileNameField, typeLbl, typeCombo, helpBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private HBox createFormsRow() {
        HBox row = new HBox(10, sourceForm.card, targetForm.card);
        HBox.setHgrow(sourceForm.card, Priority.ALWAYS);
        HBox.setHgrow(targetForm.card, Priority.ALWAYS);
        return row;
    }

    /** Writes "src -> tgt" into the name field unless the user has typed a name of their own. */
    private void composeProfileName() {
        if (profileNameTyped) return;
        composingName = true;
        try {
            profileNameField.setText(sourceForm.database.getText().trim() + " -> " + targetForm.database.getText().trim());
        } finally {
            composingName = false;
        }
    }

    // --- Public API used by the wizard and the other steps ---

    public ConnectionConfig getSourceConfig() {
        return sourceForm.toConfig(getSelectedDatabaseType());
    }

    public ConnectionConfig getTargetConfig() {
        return targetForm.toConfig(getSelectedDatabaseType());
    }

    /** Never null: the selector starts at ORACLE and is only ever set to a real type. */
    public DatabaseType getSelectedDatabaseType() {
        DatabaseType t = typeCombo.getValue();
        return t != null ? t : DatabaseType.ORACLE;
    }

    public ObjectProperty<DatabaseType> selectedDatabaseTypeProperty() {
        return typeCombo.valueProperty();
    }

    /**
     * Fills both forms from a loaded profile or a reset. Null configs give empty forms, and a null
     * type (older profile files) falls back to the source config's type, then ORACLE. The loaded
     * settings have not been tested, so both sides start untested.
     */
    public void applyConfig(ConnectionConfig source, ConnectionConfig target, DatabaseType type) {
        ConnectionConfig src = source != null ? source : new ConnectionConfig();
        ConnectionConfig tgt = target != null ? target : new ConnectionConfig();
        DatabaseType effType = type != null ? type
                : (src.getDatabaseType() != null ? src.getDatabaseType() : DatabaseType.ORACLE);
        // The fields are written after the type, so the type listener's port handling cannot
        // overwrite a loaded port.
        typeCombo.setValue(effType);
        sourceForm.fill(src, effType);
        targetForm.fill(tgt, effType);
        sourceForm.invalidate();
        targetForm.invalidate();
        composeProfileName();
    }

    /** The trimmed name, never null. It reads "->" when the name is automatic and both database names are empty. */
    public String getProfileName() {
        String t = profileNameField.getText();
        return t != null ? t.trim() : "";
    }

    /** A blank name or the bare "->" switches the field back to the automatic "src -> tgt" form. */
    public void setProfileName(String name) {
        String n = name != null ? name.trim() : "";
        if (n.isEmpty() || n.equals("->")) {
            profileNameTyped = false;
            composeProfileName();
        } else {
            composingName = true;
            try {
                profileNameField.setText(n);
            } finally {
                composingName = false;
            }
            profileNameTyped = true;
        }
    }

    public void setOnHelpRequested(Runnable onHelpRequested) {
        this.onHelpRequested = onHelpRequested;
    }

    /** True only when both sides passed a test and neither side nor the type changed since. */
    public boolean isConnectionTestedAndValid() {
        return sourceForm.testedOk && targetForm.testedOk;
    }

    /**
     * Tests the source and then the target on a virtual thread. progress gets a message before
     * each side and onComplete gets true only when both connected; both are called on the FX
     * thread, and neither is called once cancelActiveTest has run. Must be called on the FX thread.
     */
    public void testBothConnections(Consumer<String> progress, Consumer<Boolean> onComplete) {
        long token = testToken.incrementAndGet();
        ConnectionConfig src = getSourceConfig();
        ConnectionConfig tgt = getTargetConfig();
        long srcGen = sourceForm.generation;
        long tgtGen = targetForm.generation;
        sourceForm.showTesting();
        targetForm.showTesting();

        Thread worker = Thread.ofVirtual().name("connection-test").unstarted(() -> {
            String srcError;
            String tgtError;
            BooleanSupplier current = () -> testToken.get() == token;
            try (ConsoleLogger.QuerySession ignored = ConsoleLogger.openQuerySession("Test Connections")) {
                reportIfCurrent(token, () -> {
                    if (progress != null) progress.accept(I18n.get("conn.test.source.progress"));
                });
                srcError = testSide(src, "SOURCE", current);
                // After a cancel the target is not tried at all.
                if (!current.getAsBoolean()) return;
                reportIfCurrent(token, () -> {
                    if (progress != null) progress.accept(I18n.get("conn.test.target.progress"));
                });
                tgtError = testSide(tgt, "TARGET", current);
            }
            reportIfCurrent(token, () -> {
                activeTestThread = null;
                sourceForm.showResult(srcError, srcGen);
                targetForm.showResult(tgtError, tgtGen);
                if (onComplete != null) onComplete.accept(srcError == null && tgtError == null);
            });
        });
        activeTestThread = worker;
        worker.start();
    }

    /**
     * Stops waiting for the running testBothConnections: no progress or result callback fires
     * after this. The worker is interrupted, and any connection it still opens is closed. No-op
     * when no test runs.
     */
    public void cancelActiveTest() {
        testToken.incrementAndGet();
        Thread t = activeTestThread;
        activeTestThread = null;
        if (t != null) {
            t.interrupt();
            logger.info("[ACTION] Connection test cancelled");
            ConsoleLogger.warn("Connection test cancelled.");
            sourceForm.showUntested();
            targetForm.showUntested();
        }
    }

    private void reportIfCurrent(long token, Runnable r) {
        Platform.runLater(() -> {
            if (testToken.get() == token) r.run();
        });
    }

    /**
     * Opens and closes one test connection. Returns null on success, else the failure message.
     * Both outcomes are logged to the console while wanted says the result is still awaited; a
     * failure caused by cancelActiveTest's interrupt is not reported.
     */
    private static String testSide(ConnectionConfig cfg, String role, BooleanSupplier wanted) {
        String side = role.equals("SOURCE") ? "Source" : "Target";
        try (Connection ignored = ConnectionManager.testConnection(cfg, role)) {
            if (wanted.getAsBoolean()) {
                logger.info("{} connection OK: {}", side, cfg.getEffectiveJdbcUrl());
                ConsoleLogger.success(side + " connection OK: " + cfg.getEffectiveJdbcUrl());
            }
            return null;
        } catch (Exception e) {
            String msg = e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : e.getClass().getSimpleName();
            if (wanted.getAsBoolean()) {
                logger.warn("{} connection failed: {}", side, msg);
                ConsoleLogger.error(side + " connection failed (" + cfg.getEffectiveJdbcUrl() + "): " + msg);
            }
            return msg;
        }
    }

    /**
     * The fields, status line and Test button of one side. generation counts edits, so a test
     * result only marks the side as passed when nothing changed while it ran.
     */
    private final class SideForm {
        final String role;
        final VBox card = new VBox(6);
        final TextField host = new TextField();
        final TextField port = new TextField();
        final TextField database = new TextField();
        final TextField schema = new TextField();
        final TextField user = new TextField();
        final PasswordField password = new PasswordField();
        final TextField jdbcUrl = new TextField();
        final Label status = new Label();
        final Button testBtn = new Button();

        boolean testedOk = false;
        long generation = 0;

        SideForm(String role, String titleKey, Feather icon) {
            this.role = role;
            card.getStyleClass().add("card");
            card.setPadding(new Insets(8, 12, 8, 12));

            Label title = new Label();
            I18n.bind(title, titleKey);
            title.getStyleClass().add("title-4");
            FontIcon ic = new FontIcon(icon);
            ic.getStyleClass().add("accent");
            title.setGraphic(ic);

            status.getStyleClass().add("text-small");
            status.setMaxWidth(360);
            showUntested();

            I18n.bind(testBtn, "conn.test.btn");
            testBtn.setGraphic(new FontIcon(Feather.ZAP));
            testBtn.getStyleClass().addAll("button-outlined", "small", "accent");
            testBtn.setOnAction(e -> testThisSide());

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox head = new HBox(8, title, spacer, status, testBtn);
            head.setAlignment(Pos.CENTER_LEFT);

            I18n.bindPrompt(host, "conn.field.host.prompt");
            port.setPrefColumnCount(6);
            I18n.bindPrompt(database, "conn.field.database.prompt");
            I18n.bindPrompt(schema, "conn.field.schema.prompt");
            I18n.bindPrompt(jdbcUrl, "conn.field.jdbc_url.prompt");
            jdbcUrl.getStyleClass().add("technical-mono");

            GridPane grid = new GridPane();
            grid.setHgap(8);
            grid.setVgap(5);
            ColumnConstraints lc1 = new ColumnConstraints();
            ColumnConstraints fc1 = new ColumnConstraints();
            fc1.setHgrow(Priority.ALWAYS);
            ColumnConstraints lc2 = new ColumnConstraints();
            ColumnConstraints fc2 = new ColumnConstraints();
            fc2.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().addAll(lc1, fc1, lc2, fc2);

            grid.addRow(0, fieldLabel("conn.field.host"), host, fieldLabel("conn.field.port"), port);
            grid.addRow(1, fieldLabel("conn.field.database"), database, fieldLabel("conn.field.schema"), schema);
            grid.addRow(2, fieldLabel("conn.field.user"), user, fieldLabel("conn.field.password"), password);
            grid.add(fieldLabel("conn.field.jdbc_url"), 0, 3);
            grid.add(jdbcUrl, 1, 3, 3, 1);

            for (TextInputControl f : new TextInputControl[]{host, port, database, schema, user, password, jdbcUrl}) {
                f.textProperty().addListener((obs, o, n) -> invalidate());
            }
            // The automatic profile name follows the database names.
            database.textProperty().addListener((obs, o, n) -> composeProfileName());

            card.getChildren().addAll(head, grid);
        }

        private Label fieldLabel(String key) {
            Label l = new Label();
            I18n.bind(l, key);
            l.getStyleClass().add("text-muted");
            l.setMinWidth(Region.USE_PREF_SIZE);
            return l;
        }

        ConnectionConfig toConfig(DatabaseType type) {
            ConnectionConfig c = new ConnectionConfig();
            c.setDatabaseType(type);
            c.setHost(text(host));
            c.setPort(parsePort(text(port)));
            c.setDatabaseName(text(database));
            c.setSchemaName(text(schema));
            c.setUsername(text(user));
            // The password is taken as typed; spaces may be part of it.
            c.setPassword(password.getText() != null ? password.getText() : "");
            c.setCustomJdbcUrl(text(jdbcUrl));
            return c;
        }

        void fill(ConnectionConfig c, DatabaseType type) {
            host.setText(nz(c.getHost()));
            port.setText(String.valueOf(c.getPort() > 0 ? c.getPort() : type.getDefaultPort()));
            database.setText(nz(c.getDatabaseName()));
            schema.setText(nz(c.getSchemaName()));
            user.setText(nz(c.getUsername()));
            password.setText(nz(c.getPassword()));
            jdbcUrl.setText(nz(c.getCustomJdbcUrl()));
        }

        void showDefaultPort(DatabaseType type) {
            port.setText(String.valueOf(type.getDefaultPort()));
        }

        /** Replaces a blank port or one equal to the old type's default with the new type's default. */
        void followTypePort(DatabaseType oldType, DatabaseType newType) {
            String p = text(port);
            if (p.isEmpty() || (oldType != null && p.equals(String.valueOf(oldType.getDefaultPort())))) {
                showDefaultPort(newType);
            }
        }

        /** Any edit: the side is no longer tested, and a result still on its way will not count. */
        void invalidate() {
            generation++;
            testedOk = false;
            if (status.getStyleClass().contains("success") || status.getStyleClass().contains("danger")) {
                showUntested();
            }
        }

        void showUntested() {
            status.getStyleClass().removeAll("success", "danger", "warning");
            status.getStyleClass().add("text-muted");
            status.setTooltip(null);
            I18n.bind(status, "conn.status.untested");
        }

        void showTesting() {
            status.getStyleClass().removeAll("success", "danger", "text-muted");
            status.getStyleClass().add("warning");
            status.setTooltip(null);
            I18n.bind(status, "conn.status.testing");
        }

        /** error null means the side connected; gen is the edit count the test was started with. */
        void showResult(String error, long gen) {
            status.getStyleClass().removeAll("success", "danger", "warning", "text-muted");
            if (error == null) {
                testedOk = gen == generation;
                status.getStyleClass().add("success");
                status.setTooltip(null);
                I18n.bind(status, "conn.status.ok");
            } else {
                testedOk = false;
                status.getStyleClass().add("danger");
                status.textProperty().unbind();
                status.setText(I18n.get("conn.status.failed", error));
                status.setTooltip(new Tooltip(error));
            }
            if (gen != generation) {
                // The form changed while the test ran, so the shown result is already stale.
                showUntested();
            }
        }

        /** The per-side Test button: one connection, result shown in this side's status line. */
        void testThisSide() {
            ConnectionConfig cfg = toConfig(getSelectedDatabaseType());
            long gen = generation;
            logger.info("[ACTION] Testing {} connection", role);
            showTesting();
            testBtn.setDisable(true);
            Thread.ofVirtual().name("connection-test-" + role.toLowerCase()).start(() -> {
                String error;
                try (ConsoleLogger.QuerySession ignored = ConsoleLogger.openQuerySession("Test Connection")) {
                    error = testSide(cfg, role, () -> true);
                }
                Platform.runLater(() -> {
                    testBtn.setDisable(false);
                    showResult(error, gen);
                });
            });
        }
    }

    private static String text(TextInputControl f) {
        return f.getText() != null ? f.getText().trim() : "";
    }

    private static String nz(String s) {
        return s != null ? s : "";
    }

    /** A blank or unreadable port gives 0, which ConnectionConfig reads as the type's default. */
    private static int parsePort(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
