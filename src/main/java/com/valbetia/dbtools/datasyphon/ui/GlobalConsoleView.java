/*
 * Builds a two-pane console strip: a bounded, colour-coded log feed fed by logger record events,
 * and a list of tracked SQL query cards fed by snapshot events that may arrive on worker threads.
 * Query snapshots are parked in an atomic reference and coalesced into at most one pending
 * FX-thread render. That render diffs each snapshot against the cards already shown, keyed by
 * query id, so only new cards are built and existing ones are restyled in place. A 200 ms timeline
 * refreshes elapsed labels while any query is running and stops itself otherwise.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Bottom global diagnostic console: a timestamped, color-coded log feed on the left
 * and the currently tracked SQL queries on the right.
 *
 * <p>Each tracked query renders as its own card with PL/SQL syntax highlighting
 * (keywords, strings, numbers, comments, variables each get a distinct color),
 * a status pill and a live elapsed timer so the operator can see which
 * statement is hanging.
 */
public class GlobalConsoleView extends VBox {

    /**
     * Prepended to the inline styles of the log, card labels and SQL bodies so all monospaced text
     * shares one fallback stack; the trailing space lets further properties be concatenated
     * directly.
     */
    private static final String MONO_FONT_CSS =
            "-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; ";
    /**
     * Upper bound on Text nodes in the log flow before the oldest are trimmed; each record adds
     * three nodes (time, level, message), so this holds about a thousand records.
     */
    private static final int MAX_NODES = 3000;

    /** Max visible SQL lines per query card before truncation. */
    private static final int MAX_CARD_SQL_LINES = 6;

    /**
     * Log feed: every record becomes three styled Text children appended in arrival order; the
     * Clear button empties it.
     */
    private final TextFlow textFlow = new TextFlow();
    /**
     * Assigned in the constructor because it wraps the already-created text flow; appendLogRecord
     * scrolls it to the bottom after every record.
     */
    private final ScrollPane scrollPane;

    // ── Right pane: active query tracker ────────────────────────────────────────
    private final VBox queryListContainer = new VBox(8.0);        // holds N query container cards
    /**
     * Scrolled to the bottom only when renderActiveQueries appends a new card, not on status-only
     * updates.
     */
    private final ScrollPane queryScrollPane;    // scrolls the card list
    /**
     * Shows the idle text when nothing is tracked, otherwise the running text plus a running/total
     * count once more than one query is tracked; its style class and inline colour are swapped
     * with that state.
     */
    private final Label queryStatusBadge = new Label();        // header idle/running status
    /**
     * Exposed through getConsoleSplitPane; holds the log pane on the left and the query pane on
     * the right.
     */
    private final SplitPane consoleSplitPane = new SplitPane();    // left/right split wrapper

    /** Latest snapshot delivered by the listener — read by flushPendingQueryRender. */
    private final AtomicReference<List<ConsoleLogger.ActiveQueryEntry>> pendingQueries =
            new AtomicReference<>(Collections.emptyList());

    /** Ensures we only schedule one Platform.runLater per cycle. */
    private final AtomicBoolean queryUpdateScheduled = new AtomicBoolean(false);

    /** Map of active query id -> rendered card nodes (for incremental updates). */
    private final Map<Long, QueryCardNodes> renderedCards = new LinkedHashMap<>();

    /** Periodic tick that refreshes elapsed-time labels for running queries. */
    private final Timeline elapsedTimer = new Timeline(
            new KeyFrame(Duration.millis(200), e -> updateElapsedTimeLabels()));

    /** Most recent snapshot already painted — prevents redundant re-render. */
    private List<ConsoleLogger.ActiveQueryEntry> currentRenderedQueries = Collections.emptyList();

    /** Most recently-rendered SQL block (for "Copy SQL" button + diagnostics). */
    private String currentSqlText = "";

    /**
     * Field initializers run before this body, including collapseBtn, which is declared further
     * down, so the button already exists when it is styled and wired here.
     */
    public GlobalConsoleView() {
        setSpacing(4.0);
        setPadding(new javafx.geometry.Insets(6.0, 12.0, 6.0, 12.0));
        // Tight outer padding and no outer border — the inner splitpane panels
        // carry their own borders, so the console responds symmetrically to the
        // splitpane drag handle and shrinks down to a thin status bar.
        setStyle("-fx-background-color: -color-bg-default; " +
                 "-fx-border-color: -color-border-subtle transparent transparent transparent; " +
                 "-fx-border-width: 1px;");

        // Continuous timer that refreshes elapsed times for running queries.
        elapsedTimer.setCycleCount(Animation.INDEFINITE);

        // ────────────────────────────────────────────────────────────────────────
        // LEFT PANE — Global Diagnostic Output Log
        // ────────────────────────────────────────────────────────────────────────
        VBox leftPane = new VBox(4.0);
        leftPane.setMinWidth(240);
        leftPane.setPadding(new javafx.geometry.Insets(0, 6, 0, 0));

        // Header
        HBox logHeader = new HBox(8.0);
        logHeader.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label();
        // The text comes from the I18n binding rather than a literal, so it follows locale changes
        // without a re-render.
        I18n.bind(titleLabel, "console.title");
        titleLabel.getStyleClass().addAll("text-bold", "text-muted");
        titleLabel.setStyle("-fx-font-size: 13px;");

        Label liveBadge = new Label("● LIVE");
        liveBadge.getStyleClass().addAll("success");
        liveBadge.setStyle("-fx-font-size: 11.5px; -fx-font-weight: bold;");

        Region logSpacer = new Region();
        HBox.setHgrow(logSpacer, Priority.ALWAYS);

        Button copyBtn = new Button();
        I18n.bind(copyBtn, "console.btn.copy");
        copyBtn.setGraphic(new FontIcon(Feather.COPY));
        copyBtn.getStyleClass().addAll("button-outlined", "small");
        // Puts ConsoleLogger.getHistory() on the clipboard rather than reading the text flow, so
        // the copied text does not depend on which nodes the view has trimmed.
        copyBtn.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(ConsoleLogger.getHistory());
            Clipboard.getSystemClipboard().setContent(content);
        });

        Button clearBtn = new Button();
        I18n.bind(clearBtn, "console.btn.clear");
        clearBtn.setGraphic(new FontIcon(Feather.TRASH_2));
        clearBtn.getStyleClass().addAll("button-outlined", "small");
        // Empties the visible flow and calls ConsoleLogger.clear() in the same click, so the view
        // and the logger are reset together.
        clearBtn.setOnAction(e -> {
            textFlow.getChildren().clear();
            ConsoleLogger.clear();
        });

        logHeader.getChildren().addAll(titleLabel, liveBadge, logSpacer, copyBtn, clearBtn);

        // Console text flow output panel
        textFlow.setPadding(new javafx.geometry.Insets(6.0, 10.0, 6.0, 10.0));
        textFlow.setStyle("-fx-background-color: -color-bg-subtle; " + MONO_FONT_CSS + "-fx-font-size: 12.5px;");

        scrollPane = new ScrollPane(textFlow);
        scrollPane.setFitToWidth(true);
        // Height is not fitted, so the flow grows past the viewport and a vertical value of 1.0
        // pins the view to the newest line.
        scrollPane.setFitToHeight(false);
        // Standard scrollbar so user can drag the thumb manually; auto-scroll
        // is preserved by appendLogRecord (vvalue = 1.0).
        scrollPane.setPrefHeight(120);
        // The 80-pixel minimum keeps a few log lines visible when the outer divider is dragged
        // down; spare height still goes to this pane through the vgrow below.
        scrollPane.setMinHeight(80);
        scrollPane.setStyle(
                "-fx-background-color: transparent; " +
                "-fx-background: -color-bg-subtle; " +
                "-fx-border-color: -color-border-subtle; " +
                "-fx-border-width: 1px;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        leftPane.getChildren().addAll(logHeader, scrollPane);

        // ────────────────────────────────────────────────────────────────────────
        // RIGHT PANE — Active SQL Query Tracker
        // ────────────────────────────────────────────────────────────────────────
        VBox rightPane = new VBox(4.0);
        rightPane.setMinWidth(240);
        rightPane.setPadding(new javafx.geometry.Insets(0, 0, 0, 6));

        // Header — mirrors the LIVE diagnostic log header for visual balance.
        HBox queryHeader = new HBox(8.0);
        queryHeader.setAlignment(Pos.CENTER_LEFT);

        FontIcon queryIcon = new FontIcon(Feather.TERMINAL);
        queryIcon.getStyleClass().add("text-muted");

        Label queryTitleLabel = new Label();
        I18n.bind(queryTitleLabel, "console.query.title");
        queryTitleLabel.getStyleClass().addAll("text-bold", "text-muted");
        queryTitleLabel.setStyle("-fx-font-size: 13px;");
        // USE_PREF_SIZE stops the header from squeezing the title into an ellipsis when the pane
        // narrows; the spacer absorbs the shrink instead, and the status badge gets the same
        // treatment.
        queryTitleLabel.setMinWidth(Region.USE_PREF_SIZE);

        queryStatusBadge.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: -color-fg-muted;");
        queryStatusBadge.setMinWidth(Region.USE_PREF_SIZE);

        Region querySpacer = new Region();
        HBox.setHgrow(querySpacer, Priority.ALWAYS);

        Button copyQueryBtn = new Button();
        I18n.bind(copyQueryBtn, "console.query.btn.copy");
        copyQueryBtn.setGraphic(new FontIcon(Feather.COPY));
        copyQueryBtn.getStyleClass().addAll("button-outlined", "small");
        copyQueryBtn.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            // currentSqlText is read at click time, so the clipboard receives the copy string
            // built by the last render, which is empty while idle.
            content.putString(currentSqlText != null ? currentSqlText : "");
            Clipboard.getSystemClipboard().setContent(content);
        });

        // Collapse button — invokes the optional onCollapseRequested callback;
        // a noop if no callback is set.
        collapseBtn.getStyleClass().addAll("button-outlined", "small");
        // onCollapseRequested is read on each click, so a callback set later through
        // setOnCollapseRequested takes effect without rewiring the button.
        collapseBtn.setOnAction(e -> {
            if (onCollapseRequested != null) onCollapseRequested.run();
        });

        queryHeader.getChildren().addAll(queryIcon, queryTitleLabel, queryStatusBadge,
                querySpacer, copyQueryBtn, collapseBtn);

        // Query list container — each running query renders as its own card.
        queryListContainer.setPadding(new javafx.geometry.Insets(6.0, 10.0, 6.0, 10.0));
        queryListContainer.setStyle("-fx-background-color: -color-bg-subtle;");

        // The list container grows with its cards; fitting width but not height lets a long card
        // list scroll vertically.
        queryScrollPane = new ScrollPane(queryListContainer);
        queryScrollPane.setFitToWidth(true);
        queryScrollPane.setFitToHeight(false);
        // Standard scrollbar so user can drag the thumb manually for multi-query lists.
        queryScrollPane.setPrefHeight(120);
        queryScrollPane.setMinHeight(80);
        queryScrollPane.setStyle(
                "-fx-background-color: transparent; " +
                "-fx-background: -color-bg-subtle; " +
                "-fx-border-color: -color-border-subtle; " +
                "-fx-border-width: 1px;");
        VBox.setVgrow(queryScrollPane, Priority.ALWAYS);

        rightPane.getChildren().addAll(queryHeader, queryScrollPane);

        // ── SplitPane combining left + right in one horizontal divided view (55/45) ──
        consoleSplitPane.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
        consoleSplitPane.getItems().addAll(leftPane, rightPane);
        // The 240-pixel minimum widths on both panes bound how far this divider can be dragged
        // from its starting position.
        consoleSplitPane.setDividerPositions(0.55);
        consoleSplitPane.setStyle("-fx-background-color: transparent; -fx-padding: 0;");
        VBox.setVgrow(consoleSplitPane, Priority.ALWAYS);

        getChildren().add(consoleSplitPane);

        // Initial render — show idle state.
        renderActiveQueries(Collections.emptyList(), true);

        // The status badge text is built from a localized base text plus live counts,
        // so the I18n binding alone can't translate it — re-render on locale change.
        I18n.localeProperty().addListener((obs, oldV, newV) -> {
            // force is true, so the idle placeholder or every card is rebuilt from the same
            // snapshot and the badge text is re-read from I18n; pill and badge texts inside cards
            // are literals and do not change with locale.
            renderActiveQueries(currentRenderedQueries, true);
        });

        // Subscribe to logger record events
        ConsoleLogger.addRecordListener(this::appendLogRecord);

        // Subscribe to active-query updates pushed by any scanner thread.
        // The callback is invoked on the originating worker thread — we hand
        // off the latest snapshot via an AtomicReference so whichever notification
        // arrives last wins (no ordering required) and schedule at most one
        // Platform.runLater per cycle to keep the FX thread unflooded.
        ConsoleLogger.addActiveQueriesListener(this::onActiveQueriesChanged);

        // Initialization logs
        ConsoleLogger.info("DataSyphon Diagnostic Engine initialized. Monitoring all wizard steps.");
    }

    /**
     * Receives active-query snapshots from any thread and coalesces them into a
     * single render on the FX thread.
     */
    private void onActiveQueriesChanged(List<ConsoleLogger.ActiveQueryEntry> entries) {
        // Always publish the LATEST snapshot — this guarantees the final state arrives
        // even if intermediate notifications are dropped by the throttle below.
        pendingQueries.set(entries != null ? entries : Collections.emptyList());
        // On the FX thread the snapshot is rendered at once without touching the scheduled flag; a
        // flush already queued from a worker then finds equal lists and skips.
        if (Platform.isFxApplicationThread()) {
            flushPendingQueryRender();
            return;
        }
        // compareAndSet lets only the first worker notification since the last flush queue a
        // runLater; later ones just replace the snapshot, which the queued flush reads. Example:
        // snapshots A, B and C arriving before the FX thread runs produce one flush that renders
        // C.
        if (queryUpdateScheduled.compareAndSet(false, true)) {
            Platform.runLater(this::flushPendingQueryRender);
        }
    }

    private void flushPendingQueryRender() {
        // The flag is cleared before the snapshot is read: a notification landing after this line
        // schedules a new flush, and one landing before it is picked up by this read, so the final
        // snapshot is never left unrendered.
        queryUpdateScheduled.set(false);
        List<ConsoleLogger.ActiveQueryEntry> entries = pendingQueries.get();
        // Double-check: render only when the snapshot actually differs from what painted last.
        if (!java.util.Objects.equals(entries, currentRenderedQueries)) {
            // force is false; renderActiveQueries repeats the equality test but still renders when
            // the container has nothing painted.
            renderActiveQueries(entries, false);
        }
    }

    /**
     * Incremental render: diff the incoming list against the current rendered cards.
     * Only new queries get new cards appended; queries no longer in the snapshot have
     * their card removed; already-rendered queries get their status pill + timer updated
     * in place (no SQL re-highlight, no full container rebuild → no flicker).
     *
     * @param entries the full active query snapshot from ConsoleLogger
     * @param force   when {@code true}, forces a full re-render even if lists are equal
     */
    private void renderActiveQueries(List<ConsoleLogger.ActiveQueryEntry> entries, boolean force) {
        // Skips work when the lists are equal and something is already painted; the emptiness test
        // makes sure an unpainted container is always filled, even though both lists start out
        // empty.
        if (!force && java.util.Objects.equals(entries, currentRenderedQueries)
                && !queryListContainer.getChildren().isEmpty()) {
            return;
        }
        // Stored before any branch so the timer tick, the locale re-render and the public
        // accessors all see this snapshot; a null list is treated as empty.
        currentRenderedQueries = entries != null ? entries : Collections.emptyList();

        if (currentRenderedQueries.isEmpty()) {
            // Transition to idle: stop timer, drop stale cards, refresh placeholder.
            elapsedTimer.stop();
            // Cards are dropped from the map as well as the container, so the next non-empty
            // snapshot counts as leaving idle and rebuilds from scratch.
            renderedCards.clear();
            queryListContainer.getChildren().clear();
            currentSqlText = "";
            queryStatusBadge.setText(I18n.get("console.query.status.idle"));
            queryStatusBadge.getStyleClass().removeAll("success");
            queryStatusBadge.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: -color-fg-muted;");

            Label emptyLbl = new Label(I18n.get("console.query.empty"));
            emptyLbl.setStyle(MONO_FONT_CSS +
                    "-fx-font-size: 12px; -fx-text-fill: -color-fg-muted; -fx-font-style: italic;");
            queryListContainer.getChildren().add(emptyLbl);
            return;
        }

        // Forced rebuild (e.g., locale change) or leaving idle — drop existing nodes and re-create.
        if (force || renderedCards.isEmpty()) {
            // The idle placeholder label is not tracked in renderedCards, so leaving idle relies
            // on this clear to remove it.
            renderedCards.clear();
            queryListContainer.getChildren().clear();
        }

        // Determine which cards need to be added/updated/removed.
        Set<Long> incomingIds = new java.util.HashSet<>(currentRenderedQueries.size());
        // Only ids decide which cards survive; a query whose id stays present keeps its card, and
        // its other fields are refreshed in the loop below.
        for (ConsoleLogger.ActiveQueryEntry e : currentRenderedQueries) incomingIds.add(e.id());

        // Remove cards whose queries are no longer in the snapshot.
        Iterator<Map.Entry<Long, QueryCardNodes>> it = renderedCards.entrySet().iterator();
        // Removal goes through the iterator so entries can be deleted while walking the map; the
        // card node is removed from the container by identity.
        while (it.hasNext()) {
            Map.Entry<Long, QueryCardNodes> oldEntry = it.next();
            if (!incomingIds.contains(oldEntry.getKey())) {
                queryListContainer.getChildren().remove(oldEntry.getValue().card());
                it.remove();
            }
        }

        // One timestamp for the whole pass keeps the elapsed values of all cards consistent with
        // each other.
        long now = System.currentTimeMillis();
        int runningCount = 0;
        boolean appendedNewCard = false;
        StringBuilder sqlCopyBuilder = new StringBuilder();

        for (ConsoleLogger.ActiveQueryEntry entry : currentRenderedQueries) {
            if (entry.status() == ConsoleLogger.QueryStatus.RUNNING) runningCount++;

            // New cards are always appended at the bottom, so the on-screen order follows when
            // each id first appeared, not its position in a later snapshot.
            QueryCardNodes existing = renderedCards.get(entry.id());
            if (existing != null) {
                // Update existing card in place (status pill + elapsed only — no SQL re-highlight).
                updateCardVisuals(existing, entry, now);
            } else {
                // Brand-new card — render from scratch and append to list.
                QueryCardNodes created = buildActiveQueryCard(entry, now);
                renderedCards.put(entry.id(), created);
                queryListContainer.getChildren().add(created.card());
                appendedNewCard = true;
            }

            // Refresh copy-buffer — every card's full SQL text joins the export string.
            if (entry.sql() != null && !entry.sql().isBlank()) {
                // Blocks are separated by a blank line and each gets a SQL comment header.
                // Example: target "TARGET", a system query, context "load", status RUNNING gives
                // "-- [TARGET | SYSTEM | load | RUNNING]" with the SQL on the next line. A null
                // target prints "SQL" here while the card badge shows "SOURCE"; entries with null
                // or blank SQL are left out.
                if (sqlCopyBuilder.length() > 0) sqlCopyBuilder.append("\n\n");
                sqlCopyBuilder.append("-- [").append(entry.target() != null ? entry.target() : "SQL");
                if (entry.systemQuery()) sqlCopyBuilder.append(" | SYSTEM");
                if (entry.context() != null && !entry.context().isBlank()) {
                    sqlCopyBuilder.append(" | ").append(entry.context());
                }
                sqlCopyBuilder.append(" | ").append(entry.status().name());
                sqlCopyBuilder.append("]\n").append(entry.sql());
            }
        }

        // Header badge: running text whenever queries are tracked — even after all
        // finish; with more than one query it adds "(running/total)".
        String headerStatusText = I18n.get("console.query.status.running");
        // Example: three tracked queries with one still running give the running text followed by
        // " (1/3)"; a single query shows the plain running text.
        if (currentRenderedQueries.size() > 1) {
            headerStatusText = headerStatusText + " (" + runningCount + "/" + currentRenderedQueries.size() + ")";
        }
        queryStatusBadge.setText(headerStatusText);
        // The contains check keeps repeated renders from piling up duplicate "success" classes;
        // the idle branch removes them all with removeAll.
        if (!queryStatusBadge.getStyleClass().contains("success")) {
            queryStatusBadge.getStyleClass().add("success");
        }
        queryStatusBadge.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #2da44e;");

        currentSqlText = sqlCopyBuilder.toString();

        // Start/stop the per-query elapsed-time ticker.
        if (runningCount > 0) {
            // playFromStart is called only when the timeline is not already running, so repeated
            // renders during a long query do not restart its 200 ms cycle.
            if (elapsedTimer.getStatus() != Animation.Status.RUNNING) {
                elapsedTimer.playFromStart();
            }
        } else {
            elapsedTimer.stop();
        }

        // Auto-scroll to bottom only when a new card was added — don't snap-scroll
        // on pure status updates so user can scroll up to read previous queries.
        if (appendedNewCard) {
            // layout() is forced first so the scroll pane measures the new card before vvalue 1.0
            // is applied; otherwise the jump would use the old content height.
            queryScrollPane.layout();
            queryScrollPane.setVvalue(1.0);
        }
    }

    /**
     * Build a fresh query card (header row + status pill + elapsed time + TextFlow SQL).
     * The card's root node and key leaf labels are cached so {@link #updateCardVisuals}
     * can refresh status/elapsed in place without re-highlighting the SQL body.
     *
     * @param entry  the active query entry being rendered
     * @param nowMillis current time (passed to avoid repeated currentTimeMillis calls)
     * @return cached nodes for in-place visual updates
     */
    private QueryCardNodes buildActiveQueryCard(ConsoleLogger.ActiveQueryEntry entry, long nowMillis) {
        // Called only for ids not yet in renderedCards; the caller stores the returned nodes under
        // the id and appends the card to the list.
        VBox card = new VBox(4.0);
        card.setPadding(new javafx.geometry.Insets(6.0, 8.0, 6.0, 8.0));

        // Header row: TARGET tag + SYSTEM badge + status pill + context label + elapsed time.
        HBox metaRow = new HBox(6.0);
        metaRow.setAlignment(Pos.CENTER_LEFT);

        // SOURCE and TARGET badges get distinct colors.
        String target = (entry.target() != null && !entry.target().isBlank())
                ? entry.target().trim().toUpperCase() : "SOURCE";
        // Example: " target " becomes "TARGET" and gets the amber style; null or blank becomes
        // "SOURCE", and any other value gets the blue style. The same normalized string is kept in
        // the nodes for the accent border.
        Label targetBadge = new Label(target);
        targetBadge.setMinWidth(Region.USE_PREF_SIZE);
        if ("TARGET".equals(target)) {
            targetBadge.setStyle("-fx-background-color: rgba(210, 153, 34, 0.16); " +
                    "-fx-text-fill: #d29922; " +
                    "-fx-border-color: rgba(210, 153, 34, 0.48); " +
                    "-fx-border-width: 1px; -fx-border-radius: 3px; -fx-padding: 1px 5px; " +
                    "-fx-font-size: 10px; -fx-font-weight: bold;");
        } else {
            targetBadge.setStyle("-fx-background-color: rgba(47, 129, 247, 0.14); " +
                    "-fx-text-fill: #2f81f7; " +
                    "-fx-border-color: rgba(47, 129, 247, 0.45); " +
                    "-fx-border-width: 1px; -fx-border-radius: 3px; -fx-padding: 1px 5px; " +
                    "-fx-font-size: 10px; -fx-font-weight: bold;");
        }
        metaRow.getChildren().add(targetBadge);

        // System query flag — a distinct purple badge so system-generated queries
        // are visually identified.
        if (entry.systemQuery()) {
            Label sysBadge = new Label("SYSTEM");
            sysBadge.setMinWidth(Region.USE_PREF_SIZE);
            sysBadge.setStyle("-fx-background-color: rgba(137, 87, 229, 0.14); " +
                    "-fx-text-fill: #8957e5; " +
                    "-fx-border-color: rgba(137, 87, 229, 0.45); " +
                    "-fx-border-width: 1px; -fx-border-radius: 3px; -fx-padding: 1px 5px; " +
                    "-fx-font-size: 10px; -fx-font-weight: bold;");
            metaRow.getChildren().add(sysBadge);
        }

        // Left empty here; updateCardVisuals sets its text and style, as it does for the context
        // and elapsed labels.
        Label statusPill = new Label();
        statusPill.setMinWidth(Region.USE_PREF_SIZE);
        metaRow.getChildren().add(statusPill);

        Label ctxLbl = new Label();
        ctxLbl.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        ctxLbl.setStyle(MONO_FONT_CSS + "-fx-font-size: 11px; -fx-text-fill: -color-fg-muted;");
        // Because the spacer is ALWAYS, extra width goes to it and pushes the elapsed label to the
        // right edge; when space runs short the context label is the one that shrinks to an
        // ellipsis, since the badges and elapsed label hold their preferred widths.
        HBox.setHgrow(ctxLbl, Priority.SOMETIMES);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label elapsedLbl = new Label();
        elapsedLbl.setMinWidth(Region.USE_PREF_SIZE);
        elapsedLbl.setStyle(MONO_FONT_CSS +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: -color-fg-muted;");
        metaRow.getChildren().addAll(ctxLbl, spacer, elapsedLbl);

        // SQL body — syntax-highlighted and wrapped inside a TextFlow.
        TextFlow sqlFlow = new TextFlow();
        sqlFlow.setStyle(MONO_FONT_CSS + "-fx-font-size: 12px;");
        // The highlighter fills the flow and receives MAX_CARD_SQL_LINES as its line limit; this
        // body is built once per card because in-place updates never touch it.
        com.valbetia.dbtools.datasyphon.ui.util.PlSqlSyntaxHighlighter.populateHighlightedSql(
                entry.sql(), sqlFlow, MAX_CARD_SQL_LINES);

        card.getChildren().addAll(metaRow, sqlFlow);

        // systemQuery and the normalized target are captured at creation, so the accent tint keeps
        // following these values even if a later snapshot for the same id reports different ones.
        QueryCardNodes nodes = new QueryCardNodes(card, statusPill, ctxLbl, elapsedLbl,
                entry.systemQuery(), target);
        // Reuses the in-place refresh so new and existing cards get their pill, context and
        // elapsed text from one code path.
        updateCardVisuals(nodes, entry, nowMillis);
        return nodes;
    }

    /**
     * Refresh just the visual elements of an existing card (accent border,
     * status pill text and color, context, elapsed time). SQL body is left untouched —
     * it never changes once a query is registered, so re-highlighting it would be wasted work.
     *
     * @param nodes cached card nodes
     * @param entry current entry snapshot
     * @param nowMillis current time (for elapsed calculation)
     */
    private void updateCardVisuals(QueryCardNodes nodes, ConsoleLogger.ActiveQueryEntry entry,
                                   long nowMillis) {
        // Accent border: 3px left edge — ERROR wins, otherwise the system/target/source
        // tint applies regardless of status.
        String accentBorder;
        // Checked in priority order. Example: an ERROR system query gets the red border, a DONE
        // system query purple, a running TARGET query amber and a running SOURCE query blue.
        if (entry.status() == ConsoleLogger.QueryStatus.ERROR) {
            accentBorder = "#cf222e"; // danger — always wins so failures stay visible
        } else if (nodes.systemQuery()) {
            accentBorder = "#8957e5"; // purple — system-generated
        } else if ("TARGET".equals(nodes.target())) {
            accentBorder = "#d29922"; // amber — target side
        } else {
            accentBorder = "#2f81f7"; // blue — source side
        }
        // The whole inline style is replaced each time, so the accent colour is rebuilt from the
        // rule above rather than patched onto the old style.
        nodes.card().setStyle("-fx-background-color: -color-bg-default; " +
                "-fx-border-color: -color-border-subtle -color-border-subtle -color-border-subtle " + accentBorder + "; " +
                "-fx-border-width: 1px 1px 1px 3px; " +
                "-fx-border-radius: 4px; -fx-background-radius: 4px;");

        // Status pill: RUNNING green / DONE neutral / ERROR red.
        switch (entry.status()) {
            case RUNNING -> {
                nodes.statusPill().setText("● RUN");
                nodes.statusPill().setStyle("-fx-background-color: rgba(45, 164, 78, 0.14); " +
                        "-fx-text-fill: #2da44e; " +
                        "-fx-border-color: rgba(45, 164, 78, 0.45); " +
                        "-fx-border-width: 1px; -fx-border-radius: 3px; -fx-padding: 1px 5px; " +
                        "-fx-font-size: 10px; -fx-font-weight: bold;");
            }
            case DONE -> {
                nodes.statusPill().setText("✓ DONE");
                nodes.statusPill().setStyle("-fx-background-color: rgba(110, 118, 129, 0.12); " +
                        "-fx-text-fill: -color-fg-muted; " +
                        "-fx-border-color: rgba(110, 118, 129, 0.30); " +
                        "-fx-border-width: 1px; -fx-border-radius: 3px; -fx-padding: 1px 5px; " +
                        "-fx-font-size: 10px; -fx-font-weight: bold;");
            }
            case ERROR -> {
                nodes.statusPill().setText("✗ ERR");
                nodes.statusPill().setStyle("-fx-background-color: rgba(207, 34, 46, 0.15); " +
                        "-fx-text-fill: #cf222e; " +
                        "-fx-border-color: rgba(207, 34, 46, 0.48); " +
                        "-fx-border-width: 1px; -fx-border-radius: 3px; -fx-padding: 1px 5px; " +
                        "-fx-font-size: 10px; -fx-font-weight: bold;");
            }
        }

        // Context label: prepend wall-clock start time so operators can correlate
        // card activity against external timelines.
        String ctxText = entry.context();
        // Example: start timestamp S and context "load" give "[S] load"; a null or empty context
        // gives just "[S]"; without a start timestamp the context is shown unchanged and may be
        // null.
        String fullCtx = (entry.startTimestamp() != null && !entry.startTimestamp().isBlank())
                ? "[" + entry.startTimestamp() + "]" + (ctxText == null || ctxText.isEmpty() ? "" : " " + ctxText)
                : ctxText;
        nodes.contextLabel().setText(fullCtx);

        // Elapsed time label — refreshed on each tick (RUNNING) or painted once (DONE/ERROR).
        nodes.elapsedLabel().setText(formatElapsed(entry.elapsedMillis(nowMillis)));
    }

    /**
     * Periodic tick callback — refreshes ONLY the elapsed-time labels of currently-running
     * queries. Static cards (status pill, SQL body) are left untouched so this is cheap.
     */
    private void updateElapsedTimeLabels() {
        // The timeline is stopped here as well as in renderActiveQueries, so a tick that arrives
        // after the view went idle shuts it down.
        if (currentRenderedQueries.isEmpty()) {
            elapsedTimer.stop();
            return;
        }
        long now = System.currentTimeMillis();
        boolean anyRunning = false;
        // Walks the last rendered snapshot, not pendingQueries; statuses change only when a new
        // snapshot is rendered, while elapsed values are recomputed from the current time on every
        // tick.
        for (ConsoleLogger.ActiveQueryEntry entry : currentRenderedQueries) {
            if (entry.status() == ConsoleLogger.QueryStatus.RUNNING) {
                anyRunning = true;
                QueryCardNodes nodes = renderedCards.get(entry.id());
                // A missing card is skipped; after each render every id in the snapshot has one.
                if (nodes != null) {
                    nodes.elapsedLabel().setText(formatElapsed(entry.elapsedMillis(now)));
                }
            }
        }
        // With no running query left the tick stops itself; the next render that includes a
        // running query starts it again.
        if (!anyRunning) {
            elapsedTimer.stop();
        }
    }

    /** Format elapsed milliseconds as a short human string (e.g. "450ms", "12.3s"). */
    private static String formatElapsed(long elapsedMs) {
        // Example: 450 gives "450ms", 999 gives "999ms", 1000 gives "1.0s" and 12345 gives
        // "12.3s"; String.format uses the default locale, so the decimal separator can differ.
        if (elapsedMs < 1000) {
            return elapsedMs + "ms";
        }
        return String.format("%.1fs", elapsedMs / 1000.0);
    }

    /**
     * Public accessor — the number of queries the console is tracking right now,
     * including finished ones still in the snapshot. Useful for tests/diagnostics.
     *
     * @return current tracked query count
     */
    public int getActiveQueryCount() {
        // Includes DONE and ERROR entries and reflects the last rendered snapshot, not one still
        // pending.
        return currentRenderedQueries.size();
    }

    /**
     * Public accessor — how many of the tracked queries are still RUNNING.
     *
     * @return count of queries with status == {@link ConsoleLogger.QueryStatus#RUNNING}
     */
    public int getRunningQueryCount() {
        // Recounted from the rendered snapshot on every call instead of being cached.
        int count = 0;
        for (ConsoleLogger.ActiveQueryEntry e : currentRenderedQueries) {
            if (e.status() == ConsoleLogger.QueryStatus.RUNNING) count++;
        }
        return count;
    }

    /**
     * Public accessor — the most recently painted SQL text blob (what "Copy SQL"
     * would put on the clipboard). Useful for tests and diagnostic logging.
     *
     * @return concatenated SQL of all currently-tracked queries (or empty when idle)
     */
    public String getDisplayedQuerySql() {
        // Holds the copy string built during the last render; it is reset to empty whenever the
        // view goes idle.
        return currentSqlText;
    }

    /**
     * Public accessor — true when the console is currently tracking any query.
     * False on idle.
     *
     * @return true if any query is tracked, whatever its status
     */
    public boolean isQueryRunningIndicatorActive() {
        // Stays true after every query has finished until a snapshot with no entries arrives,
        // matching the header badge, which keeps the running text.
        return !currentRenderedQueries.isEmpty();
    }

    /** Public accessor — the underlying SplitPane. */
    public SplitPane getConsoleSplitPane() {
        return consoleSplitPane;
    }

    private void appendLogRecord(ConsoleLogger.LogRecord record) {
        // Records may come from any thread, so each one is handed to the FX thread, where the
        // trim, append and scroll run together.
        Platform.runLater(() -> {
            // Once past MAX_NODES, strip the oldest 33 records (three nodes each, 99 nodes) in
            // one shot so the log stays bounded and the trim cost is amortised.
            if (textFlow.getChildren().size() > MAX_NODES) {
                // The trim is checked before the append, so the count can briefly reach MAX_NODES
                // plus three. Example: 3003 nodes drop to 2904, then the record adds three for
                // 2907.
                textFlow.getChildren().remove(0, 99);
            }
            // Prefix Text (time)
            Text timeText = new Text("[" + record.timestamp() + "] ");
            timeText.setStyle(MONO_FONT_CSS + "-fx-fill: -color-fg-muted;");

            // Level badge Text
            Text levelText = new Text(String.format("[%-7s] ", record.level().name()));
            String badgeFont = MONO_FONT_CSS + "-fx-font-weight: bold; ";
            switch (record.level()) {
                case SUCCESS -> levelText.setStyle(badgeFont + "-fx-fill: #9ece6a;"); // success green
                case WARN -> levelText.setStyle(badgeFont + "-fx-fill: #e0af68;");    // warning gold
                case ERROR -> levelText.setStyle(badgeFont + "-fx-fill: #f7768e;");   // danger red
                case ACTION -> levelText.setStyle(badgeFont + "-fx-fill: #bb9af7;");  // action purple
                case INFO -> levelText.setStyle(badgeFont + "-fx-fill: #7dcfff;");    // info blue
            }

            // Message Text
            Text msgText = new Text(record.message() + "\n");
            String msgFont = MONO_FONT_CSS;
            // Only SUCCESS, WARN and ERROR tint the message; ACTION and INFO messages use the
            // default foreground, so their colour appears only in the level badge.
            switch (record.level()) {
                case SUCCESS -> msgText.setStyle(msgFont + "-fx-fill: #9ece6a;");
                case WARN -> msgText.setStyle(msgFont + "-fx-fill: #e0af68;");
                case ERROR -> msgText.setStyle(msgFont + "-fx-fill: #f7768e;");
                default -> msgText.setStyle(msgFont + "-fx-fill: -color-fg-default;");
            }

            textFlow.getChildren().addAll(timeText, levelText, msgText);

            // Auto-scroll to bottom of the log feed.
            scrollPane.layout();
            scrollPane.setVvalue(1.0);
        });
    }

    /** Optional callback invoked when the collapse button is clicked. */
    private Runnable onCollapseRequested;

    /** The collapse button on the right query panel's header. */
    private final Button collapseBtn = new Button("▾");

    /**
     * Wire the right panel's collapse button to a callback. Pass {@code null} to remove.
     *
     * @param callback runnable invoked when the user clicks the collapse button, or null
     */
    public void setOnCollapseRequested(Runnable callback) {
        // Only stored; the button handler reads it on each click, and null makes the click do
        // nothing.
        this.onCollapseRequested = callback;
    }

    /**
     * Show/hide the collapse button (hidden buttons also drop out of layout).
     *
     * @param visible whether the collapse button should be visible
     */
    public void setCollapseButtonVisible(boolean visible) {
        collapseBtn.setVisible(visible);
        // Clearing managed as well removes the button from the header layout, so no empty gap is
        // left where it was.
        collapseBtn.setManaged(visible);
    }

    /**
     * Structured handles to a single rendered query card. Cached in {@link #renderedCards}
     * keyed by query id so incremental updates can refresh status pill and elapsed time
     * without re-highlighting the SQL body.
     *
     * @param card          root card VBox
     * @param statusPill    colored RUNNING/DONE/ERROR pill
     * @param contextLabel  start timestamp plus caller context string
     * @param elapsedLabel  live-ticking elapsed duration label
     * @param systemQuery   whether this is a system-generated query (drives border tint)
     * @param target        normalized target label, e.g. "SOURCE" or "TARGET" (drives tints)
     */
    private record QueryCardNodes(
            VBox card,
            Label statusPill,
            Label contextLabel,
            Label elapsedLabel,
            boolean systemQuery,
            String target) {
    }
}
