/*
 * Turns SQL and PL/SQL text into styled JavaFX nodes. It splits the text into lines and runs each
 * line through one regex that classifies comments, quoted strings, numbers, words and punctuation.
 * Each match becomes a Text node with an inline style, and words are further checked against a
 * keyword set and a type set. createSourceView puts the numbered code node from
 * createHighlightedCodeNode under a header with an optional Refresh button and a Copy DDL button.
 * populateHighlightedSql instead fills an existing TextFlow, capped by character count and
 * optionally by line count. Every path goes through tokenizeLine, so a change to the token rules
 * affects all views.
 */
package com.valbetia.dbtools.datasyphon.ui.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Lightweight syntax highlighter for PL/SQL, SQL, and source code DDL.
 * Builds colored JavaFX TextFlow nodes based on syntax rules for PL/SQL source viewing.
 */
public final class PlSqlSyntaxHighlighter {

    private PlSqlSyntaxHighlighter() {}

    /**
     * Words are uppercased before lookup, so entries must be uppercase. Keywords are checked
     * before TYPES, so a word found in both sets is styled as a keyword.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "CREATE", "OR", "REPLACE", "PROCEDURE", "FUNCTION", "PACKAGE", "BODY", "TRIGGER",
            "BEFORE", "AFTER", "INSTEAD", "OF", "FOR", "EACH", "ROW",
            "DECLARE", "BEGIN", "END", "IS", "AS", "IF", "THEN", "ELSE", "ELSIF",
            "LOOP", "WHILE", "EXIT", "WHEN", "RETURN", "EXCEPTION", "OTHERS", "PRAGMA",
            "SELECT", "INSERT", "UPDATE", "DELETE", "FROM", "WHERE", "AND", "NOT", "IN",
            "INTO", "VALUES", "SET", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER", "ON",
            "GROUP", "BY", "ORDER", "HAVING", "UNION", "ALL", "VIEW", "SEQUENCE", "TABLE",
            "INDEX", "ALTER", "DROP", "TRUNCATE", "COMMIT", "ROLLBACK", "EXECUTE", "IMMEDIATE",
            "CURSOR", "OPEN", "FETCH", "CLOSE", "NULL", "TRUE", "FALSE", "LIKE",
            "BETWEEN", "EXISTS", "CASE", "WHEN", "CAST", "NVL", "COALESCE",
            "COUNT", "SUM", "AVG", "MIN", "MAX", "MERGE", "USING", "MATCHED",
            "CONFLICT", "DUPLICATE", "KEY", "EXCLUDED", "COMMENT", "COLUMN", "DO", "NOTHING",
            "OVERRIDING", "SYSTEM", "VALUE", "DEFAULT", "PRIMARY", "FOREIGN", "CONSTRAINT",
            "ADD", "MODIFY", "CASCADE", "PURGE", "EXEC", "DUAL"
    ));

    /**
     * Type names for columns and variables. A word also counts as a type when it ends with %TYPE
     * or %ROWTYPE, as checked in tokenizeLine.
     */
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
            "VARCHAR2", "VARCHAR", "NVARCHAR2", "CHAR", "NUMBER", "INTEGER", "INT", "SMALLINT",
            "FLOAT", "DOUBLE", "DECIMAL", "DATE", "TIMESTAMP", "CLOB", "BLOB", "RAW", "LONG",
            "BOOLEAN", "ROWID", "BINARY_INTEGER", "PLS_INTEGER", "%TYPE", "%ROWTYPE"
    ));

    /**
     * At each position the alternatives are tried left to right, so comments win over everything,
     * and a quoted string takes in any words or numbers inside it. Inside a string, '' is an
     * escaped quote, so 'it''s' is one token. WORD allows $ and % after its first character. OTHER
     * excludes letters, digits, underscore, whitespace, quotes, '-' and '/', so whitespace and a
     * lone minus, slash or unmatched quote are left as gap text for tokenizeLine.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "(?<COMMENT>--[^\n]*|/\\*[\\s\\S]*?\\*/)|" +
            "(?<STRING>'([^']|'')*')|" +
            "(?<NUMBER>\\b\\d+(\\.\\d+)?\\b)|" +
            "(?<WORD>\\b[a-zA-Z_][a-zA-Z0-9_$%]*\\b)|" +
            "(?<OTHER>[^a-zA-Z0-9_\\s'\\-/]+)"
    );

    /**
     * This overload adds no Refresh button.
     */
    public static VBox createSourceView(String objectName, String objectType, String sqlSource) {
        return createSourceView(objectName, objectType, sqlSource, null);
    }

    /**
     * Returns a VBox with a header row, labelled objectType: objectName, above the highlighted
     * body.
     */
    public static VBox createSourceView(String objectName, String objectType, String sqlSource, Runnable onRefresh) {
        VBox root = new VBox(0);
        root.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");

        // Header toolbar of source view
        HBox header = new HBox(8.0);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(6.0, 12.0, 6.0, 12.0));
        header.setStyle("-fx-background-color: -color-bg-default; -fx-border-color: transparent transparent -color-border-subtle transparent; -fx-border-width: 1px;");

        FontIcon codeIcon = new FontIcon(Feather.CODE);
        codeIcon.getStyleClass().add("text-muted");
        Label titleLabel = new Label(objectType + ": " + objectName);
        titleLabel.getStyleClass().addAll("text-bold", "technical-mono");
        titleLabel.setStyle("-fx-font-size: 12.5px;");
        
        Region spacer = new Region();
        // The growing spacer pushes the buttons that follow to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        header.getChildren().addAll(codeIcon, titleLabel, spacer);

        // Refresh appears only when a callback is given. The button just runs the callback;
        // rebuilding this view is left to the caller.
        if (onRefresh != null) {
            Button refreshBtn = new Button("Refresh");
            refreshBtn.setGraphic(new FontIcon(Feather.REFRESH_CW));
            refreshBtn.getStyleClass().addAll("small", "button-outlined");
            refreshBtn.setOnAction(e -> onRefresh.run());
            header.getChildren().add(refreshBtn);
        }

        Button copyBtn = new Button("Copy DDL");
        copyBtn.setGraphic(new FontIcon(Feather.COPY));
        copyBtn.getStyleClass().addAll("small", "button-outlined");
        // Copies the full, untruncated source; a null source copies an empty string.
        copyBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(sqlSource != null ? sqlSource : "");
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
        });
        header.getChildren().add(copyBtn);

        // Code body content
        Node codeContent = createHighlightedCodeNode(sqlSource);
        // Lets the body take all the height left under the header.
        VBox.setVgrow(codeContent, Priority.ALWAYS);

        root.getChildren().addAll(header, codeContent);
        return root;
    }

    /**
     * Appends the colored text tokens of a SQL query to a TextFlow containing Text elements with custom CSS styles.
     * The SQL is truncated to 8000 characters and maxLines lines to prevent performance lags.
     *
     * @param sql      The raw SQL string.
     * @param targetFlow The target TextFlow container.
     * @param maxLines Max lines of SQL to format; zero or less means no line limit.
     */
    public static void populateHighlightedSql(String sql, TextFlow targetFlow, int maxLines) {
        // A null flow is ignored. Otherwise the flow is always cleared first, so a null or blank
        // sql leaves it empty.
        if (targetFlow == null) return;
        targetFlow.getChildren().clear();

        if (sql == null || sql.isBlank()) {
            return;
        }

        // Limit characters in preview to ensure speed under rapid updates
        String displaySql = sql.length() > 8000 ? sql.substring(0, 8000) + "\n-- ... (truncated for live display)" : sql;
        // The -1 limit keeps trailing empty strings, so a final newline yields one more, empty
        // line; both \r\n and \n split.
        String[] lines = displaySql.split("\r?\n", -1);
        int limit = maxLines > 0 ? Math.min(lines.length, maxLines) : lines.length;

        for (int i = 0; i < limit; i++) {
            String line = lines[i];
            tokenizeLine(line, targetFlow);
            // No newline is added after the last rendered line.
            if (i < limit - 1) {
                Text nl = new Text("\n");
                nl.setStyle("-fx-font-family: monospace;");
                targetFlow.getChildren().add(nl);
            }
        }
        
        if (lines.length > limit) {
            Text more = new Text("\n... (+" + (lines.length - limit) + " lines)");
            more.setStyle("-fx-font-family: monospace; -fx-fill: -color-fg-muted; -fx-font-style: italic;");
            targetFlow.getChildren().add(more);
        }
    }

    /**
     * Populates a TextFlow with highlighted SQL without a line limit.
     */
    public static void populateHighlightedSql(String sql, TextFlow targetFlow) {
        // MAX_VALUE makes Math.min always pick the real line count.
        populateHighlightedSql(sql, targetFlow, Integer.MAX_VALUE);
    }

    /**
     * Converts a piece of raw PL/SQL/SQL string into a styled JavaFX Node consisting of line numbers
     * and code lines in a TextFlow, with a line-number gutter.
     */
    public static Node createHighlightedCodeNode(String sql) {
        // Null or whitespace-only input gets a placeholder message instead of an empty scroll
        // area.
        if (sql == null || sql.trim().isEmpty()) {
            VBox emptyBox = new VBox(12.0);
            emptyBox.setAlignment(Pos.CENTER);
            Label emptyLbl = new Label("No source code available or select an object to inspect DDL.");
            emptyLbl.getStyleClass().add("text-muted");
            emptyBox.getChildren().add(emptyLbl);
            return emptyBox;
        }

        String[] lines = sql.split("\r?\n", -1);
        int totalLines = lines.length;
        int lineDigits = Math.max(3, String.valueOf(totalLines).length());
        String lineFmt = "%" + lineDigits + "d ";

        VBox linesContainer = new VBox(0.0);
        linesContainer.setStyle("-fx-background-color: -color-bg-subtle; -fx-padding: 8px 12px 8px 12px;");

        // Each line gets its own TextFlow row, so tokens never span lines.
        for (int i = 0; i < totalLines; i++) {
            String line = lines[i];
            HBox lineRow = new HBox(8.0);
            lineRow.setAlignment(Pos.CENTER_LEFT);

            // Line number gutter
            Label lineNum = new Label(String.format(lineFmt, i + 1));
            lineNum.setStyle("-fx-font-family: monospace; -fx-font-size: 12px; -fx-text-fill: -color-fg-muted; -fx-min-width: 45px; -fx-alignment: CENTER_RIGHT;");

            // Code line content
            TextFlow lineFlow = new TextFlow();
            lineFlow.setStyle("-fx-font-family: monospace; -fx-font-size: 12.5px;");
            tokenizeLine(line, lineFlow);

            lineRow.getChildren().addAll(lineNum, lineFlow);
            linesContainer.getChildren().add(lineRow);
        }

        ScrollPane scrollPane = new ScrollPane(linesContainer);
        // Width is not fitted, so long lines scroll sideways instead of being squeezed; height
        // fills the viewport.
        scrollPane.setFitToWidth(false);
        scrollPane.setFitToHeight(true);
        scrollPane.setPannable(true);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: -color-bg-subtle;");
        
        return scrollPane;
    }

    /**
     * For a non-empty line, it appends Text nodes in order, and their concatenated text reproduces
     * the line exactly.
     */
    private static void tokenizeLine(String line, TextFlow flow) {
        // An empty line gets a single space, so the flow is never left empty and a blank line
        // still takes up a line.
        if (line.isEmpty()) {
            Text empty = new Text(" ");
            empty.setStyle("-fx-font-family: monospace;");
            flow.getChildren().add(empty);
            return;
        }

        // Each line is matched on its own, so a block comment is recognized only when it opens and
        // closes on the same line.
        Matcher matcher = TOKEN_PATTERN.matcher(line);
        int lastIdx = 0;

        while (matcher.find()) {
            // Non-matching text before the token
            if (matcher.start() > lastIdx) {
                String spaces = line.substring(lastIdx, matcher.start());
                Text spaceText = new Text(spaces);
                spaceText.setStyle("-fx-font-family: monospace;");
                flow.getChildren().add(spaceText);
            }

            String text = matcher.group();
            Text token = new Text(text);
            token.setStyle("-fx-font-family: monospace;");

            // Exactly one named group is non-null for each match; they are checked in the same
            // order as in the pattern.
            if (matcher.group("COMMENT") != null) {
                // Comment style: muted blue italics
                token.setStyle("-fx-font-family: monospace; -fx-fill: #7aa2f7; -fx-font-style: italic;");
            } else if (matcher.group("STRING") != null) {
                // String style: light green
                token.setStyle("-fx-font-family: monospace; -fx-fill: #9ece6a;");
            } else if (matcher.group("NUMBER") != null) {
                // Numeric style: orange
                token.setStyle("-fx-font-family: monospace; -fx-fill: #ff9e64;");
            } else if (matcher.group("WORD") != null) {
                // Lookup ignores case: select, Select and SELECT all match.
                String upper = text.toUpperCase(Locale.ROOT);
                if (KEYWORDS.contains(upper)) {
                    // SQL Keywords: violet bold
                    token.setStyle("-fx-font-family: monospace; -fx-fill: #bb9af7; -fx-font-weight: bold;");
                } else if (TYPES.contains(upper) || upper.endsWith("%TYPE") || upper.endsWith("%ROWTYPE")) {
                    // Variable types: Sky/Teal blue
                    token.setStyle("-fx-font-family: monospace; -fx-fill: #2ac3de; -fx-font-weight: bold;");
                } else {
                    // Default identifier
                    token.setStyle("-fx-font-family: monospace; -fx-fill: -color-fg-default;");
                }
            } else {
                // Punctuation operators
                token.setStyle("-fx-font-family: monospace; -fx-fill: -color-fg-default;");
            }

            flow.getChildren().add(token);
            // The next gap starts where this token ended.
            lastIdx = matcher.end();
        }

        // Remaining characters
        if (lastIdx < line.length()) {
            String trailing = line.substring(lastIdx);
            Text tr = new Text(trailing);
            tr.setStyle("-fx-font-family: monospace;");
            flow.getChildren().add(tr);
        }
    }
}
