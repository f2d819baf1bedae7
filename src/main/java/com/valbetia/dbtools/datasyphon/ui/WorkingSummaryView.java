/*
 * The wizard's fourth step: a read-only summary of what steps 1 to 3 chose, rebuilt from the three
 * views' getters by refreshSummary each time the wizard arrives here. It shows both connections
 * (never the password), the conflict mode, VARCHAR semantics for an Oracle target, the copy scope
 * and exclude patterns, the selected objects per category, and the filter rules when data is
 * copied. Proceed only hands over to the execution step through its callback; nothing starts the
 * copy from here.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A header row, the summary cards inside a ScrollPane that takes all spare height (so the step
 * shrinks well when the console is open), and the Proceed button below.
 */
public class WorkingSummaryView extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(WorkingSummaryView.class);

    /** Longest list of object names shown per category before it is cut short. */
    private static final int MAX_NAMES = 40;

    /**
     * The three step views are only read through their getters. Any of them may be null;
     * refreshSummary then leaves out the cards that depend on it.
     */
    private final ConnectionView connectionView;
    private final SchemaSelectionView schemaView;
    private final RuleBuilderView ruleView;

    /**
     * Holds the cards. It is emptied and refilled on every refresh, so no card keeps state between
     * refreshes.
     */
    private final VBox content = new VBox(10);
    /**
     * Set by the wizard. While a callback is null, its button does nothing.
     */
    private Runnable onProceedAction;
    private Runnable onHelpRequested;

    public WorkingSummaryView(ConnectionView connectionView, SchemaSelectionView schemaView, RuleBuilderView ruleView) {
        this.connectionView = connectionView;
        this.schemaView = schemaView;
        this.ruleView = ruleView;

        setSpacing(10);
        setPadding(new Insets(12));

        Label title = new Label();
        I18n.bind(title, "summary.title");
        title.getStyleClass().add("title-3");
        FontIcon titleIcon = new FontIcon(Feather.CLIPBOARD);
        titleIcon.getStyleClass().add("text-muted");
        title.setGraphic(titleIcon);

        Label subtitle = new Label();
        I18n.bind(subtitle, "summary.subtitle");
        subtitle.getStyleClass().add("text-muted");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined", "small");
        helpBtn.setStyle("-fx-padding: 3px 7px;");
        Tooltip helpTip = new Tooltip();
        I18n.bind(helpTip, "summary.help.tooltip");
        helpBtn.setTooltip(helpTip);
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        HBox header = new HBox(10, title, subtitle, spacer, helpBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        content.setPadding(new Insets(2));
        // fitToWidth makes the content as wide as the viewport, so the wrapping value labels wrap
        // instead of widening the page.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Button proceedBtn = new Button();
        I18n.bind(proceedBtn, "summary.proceed");
        FontIcon proceedIcon = new FontIcon(Feather.PLAY);
        proceedBtn.setGraphic(proceedIcon);
        proceedBtn.getStyleClass().add("success");
        // Only logs the action and runs the callback. Leaving the step is up to whoever set
        // onProceedAction.
        proceedBtn.setOnAction(e -> {
            logger.info("[ACTION] Proceed from summary");
            if (onProceedAction != null) {
                onProceedAction.run();
            }
        });
        Label proceedHint = new Label();
        I18n.bind(proceedHint, "summary.proceed.hint");
        proceedHint.getStyleClass().add("text-muted");
        HBox footer = new HBox(10, proceedHint, proceedBtn);
        footer.setAlignment(Pos.CENTER_RIGHT);

        getChildren().addAll(header, scroll, footer);

        // The section texts are set with get, so they are rebuilt for a new language.
        I18n.localeProperty().addListener((obs, o, n) -> refreshSummary());
        // The first build runs inside the constructor, so the views passed in must already answer
        // their getters at that point.
        refreshSummary();
    }

    public void setOnProceedAction(Runnable onProceedAction) {
        this.onProceedAction = onProceedAction;
    }

    public void setOnHelpRequested(Runnable onHelpRequested) {
        this.onHelpRequested = onHelpRequested;
    }

    /** Rebuilds every card from the current state of the three views. */
    public void refreshSummary() {
        // Clearing first keeps repeated calls from stacking cards. The fixed order is connections,
        // strategy, objects and then rules.
        content.getChildren().clear();
        if (connectionView != null) {
            content.getChildren().add(createConnectionsCard());
        }
        if (schemaView != null) {
            content.getChildren().addAll(createStrategyCard(), createObjectsCard());
            // The rules card needs both schemaView and ruleView and is skipped whenever data
            // copying is off, even if rules were set up.
            if (ruleView != null && schemaView.isCopyData()) {
                content.getChildren().add(createRulesCard());
            }
        }
        logger.debug("[SUMMARY] Summary rebuilt");
    }

    /**
     * Both configs are dereferenced without a null check, so getSourceConfig and getTargetConfig
     * must return objects.
     */
    private VBox createConnectionsCard() {
        VBox card = card("summary.section.connections", Feather.LINK);
        ConnectionConfig src = connectionView.getSourceConfig();
        ConnectionConfig tgt = connectionView.getTargetConfig();

        GridPane meta = grid();
        int r = 0;
        String name = connectionView.getProfileName();
        // getProfileName must not return null. A blank name or the literal "->" shows the none
        // text instead.
        meta.addRow(r++, key("summary.profile"), value(name.isBlank() || name.equals("->") ? I18n.get("summary.none") : name));
        meta.addRow(r, key("summary.db_type"), value(connectionView.getSelectedDatabaseType().getDisplayName()));

        // Three columns: the fixed 230-pixel key column from grid, then source and target at 40
        // percent each, with the target column also taking spare width.
        GridPane g = grid();
        g.getColumnConstraints().get(1).setPercentWidth(40);
        g.getColumnConstraints().add(new ColumnConstraints());
        g.getColumnConstraints().get(2).setPercentWidth(40);
        g.getColumnConstraints().get(2).setHgrow(Priority.ALWAYS);
        Label srcHead = key("conn.source.title");
        srcHead.getStyleClass().setAll("label", "text-bold");
        Label tgtHead = key("conn.target.title");
        tgtHead.getStyleClass().setAll("label", "text-bold");
        // The headers sit in row 0 over the two value columns, leaving the key column empty, so
        // the data rows start at 1.
        g.add(srcHead, 1, 0);
        g.add(tgtHead, 2, 0);
        r = 1;
        // Each row is key, source value, target value, so the two connections can be compared side
        // by side.
        g.addRow(r++, key("conn.field.host"), value(hostPort(src)), value(hostPort(tgt)));
        g.addRow(r++, key("conn.field.database"), value(orNone(src.getDatabaseName())), value(orNone(tgt.getDatabaseName())));
        g.addRow(r++, key("conn.field.schema"), value(orNone(src.getSchemaName())), value(orNone(tgt.getSchemaName())));
        g.addRow(r++, key("conn.field.user"), value(orNone(src.getUsername())), value(orNone(tgt.getUsername())));
        Label srcUrl = value(src.getEffectiveJdbcUrl());
        Label tgtUrl = value(tgt.getEffectiveJdbcUrl());
        srcUrl.getStyleClass().add("technical-mono");
        tgtUrl.getStyleClass().add("technical-mono");
        g.addRow(r, key("summary.jdbc_url"), srcUrl, tgtUrl);

        card.getChildren().addAll(meta, g);
        return card;
    }

    private VBox createStrategyCard() {
        VBox card = card("summary.section.strategy", Feather.SLIDERS);
        GridPane g = grid();
        int r = 0;
        // A null mode shows the none text rather than failing.
        ConflictMode mode = schemaView.getConflictMode();
        g.addRow(r++, key("summary.conflict_mode"), value(mode != null ? mode.getDescription() : I18n.get("summary.none")));
        // The VARCHAR row is added, and r advanced, only for an Oracle target with semantics set,
        // so the rows below stay contiguous either way.
        if (connectionView != null && connectionView.getTargetConfig().getDatabaseType() == DatabaseType.ORACLE
                && schemaView.getVarcharSemantics() != null) {
            g.addRow(r++, key("summary.varchar_semantics"), value(schemaView.getVarcharSemantics().getLabel()));
        }
        // The scopes are joined in this fixed order whatever the order of selection; with
        // structure and views on, the result is their two labels separated by a comma.
        List<String> scopes = new ArrayList<>();
        if (schemaView.isCopyStructure()) scopes.add(I18n.get("dash.scope.structure"));
        if (schemaView.isCopyData()) scopes.add(I18n.get("dash.scope.data"));
        if (schemaView.isCopyViews()) scopes.add(I18n.get("dash.scope.views"));
        if (schemaView.isCopySequences()) scopes.add(I18n.get("dash.scope.sequences"));
        if (schemaView.isCopyTriggers()) scopes.add(I18n.get("dash.scope.triggers"));
        if (schemaView.isCopyRoutines()) scopes.add(I18n.get("dash.scope.routines"));
        g.addRow(r++, key("summary.scope"), value(scopes.isEmpty() ? I18n.get("summary.none") : String.join(", ", scopes)));
        String patterns = schemaView.getExcludeTablePatterns();
        // A null or blank pattern string shows the none text; otherwise the text is shown as
        // entered.
        g.addRow(r, key("summary.exclude_patterns"), value(patterns == null || patterns.isBlank() ? I18n.get("summary.none") : patterns));
        card.getChildren().add(g);
        return card;
    }

    private VBox createObjectsCard() {
        VBox card = card("summary.section.objects", Feather.LAYERS);
        GridPane g = grid();
        // A null table list stays null rather than becoming empty, so objectRow can tell "not
        // fetched" from a count of zero.
        List<TableMetadata> tables = schemaView.getSelectedTables();
        List<String> tableNames = null;
        if (tables != null) {
            tableNames = new ArrayList<>();
            for (TableMetadata t : tables) tableNames.add(t.getTableName());
        }
        // Tables count as in scope when either structure or data is copied.
        boolean tablesInScope = schemaView.isCopyStructure() || schemaView.isCopyData();
        // Each objectRow call returns the next free row, since a category takes one row, or two
        // when names are listed.
        int r = 0;
        r = objectRow(g, r, "summary.objects.tables", tablesInScope, tableNames);
        r = objectRow(g, r, "summary.objects.views", schemaView.isCopyViews(), schemaView.getSelectedViews());
        r = objectRow(g, r, "summary.objects.sequences", schemaView.isCopySequences(), schemaView.getSelectedSequences());
        r = objectRow(g, r, "summary.objects.triggers", schemaView.isCopyTriggers(), schemaView.getSelectedTriggers());
        objectRow(g, r, "summary.objects.routines", schemaView.isCopyRoutines(), schemaView.getSelectedRoutines());
        card.getChildren().add(g);
        return card;
    }

    /**
     * One category: its count and names, "not copied" when its scope is off, or "not fetched" when
     * the list is null because the objects were never fetched (the copy then takes every one).
     */
    private int objectRow(GridPane g, int row, String labelKey, boolean inScope, List<String> names) {
        // Scope wins over the fetch state: a category whose scope is off shows "not copied" even
        // when its list is null.
        String text;
        if (!inScope) {
            text = I18n.get("summary.objects.not_copied");
        } else if (names == null) {
            text = I18n.get("summary.objects.not_fetched");
        } else {
            text = I18n.get("summary.objects.count", names.size());
        }
        Label count = value(text);
        count.getStyleClass().add("text-bold");
        g.add(key(labelKey), 0, row);
        g.add(count, 1, row);
        row++;
        // The names row appears only for an in-scope category with at least one name, so an empty
        // list shows just its count.
        if (inScope && names != null && !names.isEmpty()) {
            // With 55 names, the first 40 are joined and the "more" text gets 55 - 40 = 15.
            String joined = String.join(", ", names.subList(0, Math.min(MAX_NAMES, names.size())));
            if (names.size() > MAX_NAMES) {
                joined += " " + I18n.get("summary.objects.more", names.size() - MAX_NAMES);
            }
            Label list = value(joined);
            list.getStyleClass().addAll("text-muted", "text-small");
            g.add(list, 1, row);
            row++;
        }
        return row;
    }

    private VBox createRulesCard() {
        VBox card = card("summary.section.rules", Feather.FILTER);
        // The profile is rebuilt from the rule editor on each refresh, so unsaved edits show up
        // too.
        FilterRuleProfile rules = ruleView.buildProfileFromUI();
        GridPane g = grid();
        int r = 0;
        // A null combine operator shows the literal AND.
        g.addRow(r++, key("summary.rules.combine"), value(rules.getCombineOperator() != null ? rules.getCombineOperator().getDescription() : "AND"));
        g.addRow(r++, key("summary.rules.fallback"), value(I18n.get(rules.isFallbackCopyAll() ? "summary.yes" : "summary.no")));

        // Null and disabled conditions are dropped. The sort is stable, so conditions of equal
        // priority keep their list order.
        List<RuleCondition> enabled = new ArrayList<>();
        for (RuleCondition c : rules.getConditions()) {
            if (c != null && c.isEnabled()) enabled.add(c);
        }
        enabled.sort(Comparator.comparingInt(RuleCondition::getPriority));
        // With no enabled conditions, the text depends on fallback, because the card reads
        // differently when everything is copied and when everything is skipped.
        if (enabled.isEmpty()) {
            g.addRow(r, key("summary.rules.conditions"), value(I18n.get(rules.isFallbackCopyAll() ? "summary.rules.none" : "summary.rules.none_skip")));
            card.getChildren().add(g);
            return card;
        }
        g.add(key("summary.rules.conditions"), 0, r);
        VBox list = new VBox(3);
        for (RuleCondition c : enabled) {
            // A null operator prints "?" followed by the value. An operator taking no value prints
            // nothing after it, and a list operator wraps the value in parentheses; priority 2,
            // column STATUS and value A,B give "2.  STATUS", the operator's SQL, then "(A,B)".
            String op = c.getOperator() != null ? c.getOperator().getSql() : "?";
            String v = c.getValue() != null ? c.getValue() : "";
            String val = c.getOperator() == null ? " " + v
                    : c.getOperator().takesNoValue() ? ""
                    : c.getOperator().takesList() ? " (" + v + ")" : " " + v;
            Label l = value(c.getPriority() + ".  " + c.getColumnName() + " " + op + val);
            l.getStyleClass().add("technical-mono");
            list.getChildren().add(l);
        }
        g.add(list, 1, r);
        card.getChildren().add(g);
        return card;
    }

    // --- small builders ---

    private VBox card(String titleKey, Feather icon) {
        // The title uses get rather than bind because the locale listener rebuilds every card
        // anyway.
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));
        Label t = new Label(I18n.get(titleKey));
        t.getStyleClass().add("title-4");
        FontIcon ic = new FontIcon(icon);
        ic.getStyleClass().add("accent");
        t.setGraphic(ic);
        card.getChildren().add(t);
        return card;
    }

    /**
     * The key column is pinned at 230 pixels so keys line up across cards; the value column takes
     * the rest.
     */
    private static GridPane grid() {
        GridPane g = new GridPane();
        g.setHgap(16);
        g.setVgap(4);
        ColumnConstraints keyCol = new ColumnConstraints();
        keyCol.setMinWidth(230);
        keyCol.setMaxWidth(230);
        ColumnConstraints valCol = new ColumnConstraints();
        valCol.setHgrow(Priority.ALWAYS);
        g.getColumnConstraints().addAll(keyCol, valCol);
        return g;
    }

    /**
     * Key text is looked up; value text is shown as given and wraps.
     */
    private static Label key(String key) {
        Label l = new Label(I18n.get(key));
        l.getStyleClass().add("text-muted");
        return l;
    }

    private static Label value(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        return l;
    }

    private static String hostPort(ConnectionConfig c) {
        if (c.getHost() == null || c.getHost().isBlank()) return I18n.get("summary.none");
        // A port of zero or less falls back to the database type's default, so host db1 with port
        // 0 shows "db1:" followed by that default port.
        int port = c.getPort() > 0 ? c.getPort() : c.getDatabaseType().getDefaultPort();
        return c.getHost() + ":" + port;
    }

    /**
     * Null and blank strings both show the none text.
     */
    private static String orNone(String s) {
        return s == null || s.isBlank() ? I18n.get("summary.none") : s;
    }
}
