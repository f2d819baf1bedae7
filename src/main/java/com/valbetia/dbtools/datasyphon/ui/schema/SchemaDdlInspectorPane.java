/*
 * Fetches the DDL of source-database objects and shows it in a StackPane supplied by the caller,
 * caching the text per object. A load first checks the cache under a key such as "TABLE:ORDERS".
 * On a miss, it shows a spinner, opens a source connection on a virtual thread, extracts and
 * cleans the DDL, stores the raw text, and hands a formatted copy back to the FX thread for a
 * highlighted source view. Formatting happens at display time and is kept out of the cache, so a
 * changed VARCHAR semantics setting applies without a new extraction. Tables with metadata get a
 * refresh action that also reloads their columns; all other objects just drop their cache entry
 * and load again.
 */
package com.valbetia.dbtools.datasyphon.ui.schema;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.ui.util.PlSqlSyntaxHighlighter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.ProgressIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles retrieval, optimization, and display of database object DDL definitions and source code presentation.
 */
public class SchemaDdlInspectorPane {
    private static final Logger logger = LoggerFactory.getLogger(SchemaDdlInspectorPane.class);

    /**
     * Holds raw, unformatted DDL keyed by objectType + ":" + objectName. It is concurrent because
     * virtual threads write to it while the FX thread reads and clears it. It also stores
     * placeholder texts that start with "--" when nothing was returned, so those objects are not
     * queried again until the cache is cleared.
     */
    private final Map<String, String> ddlCache = new ConcurrentHashMap<>();
    /**
     * The suppliers are read on every call, so the pane always uses the current connection and
     * semantics setting. The connection supplier must not be null; the other two may be.
     */
    private final Supplier<ConnectionConfig> sourceConfigSupplier;
    private final Supplier<VarcharSemantics> varcharSemanticsSupplier;
    private final Supplier<List<TableRowItem>> tableItemsSupplier;

    public SchemaDdlInspectorPane(Supplier<ConnectionConfig> sourceConfigSupplier,
                                  Supplier<VarcharSemantics> varcharSemanticsSupplier,
                                  Supplier<List<TableRowItem>> tableItemsSupplier) {
        this.sourceConfigSupplier = sourceConfigSupplier;
        this.varcharSemanticsSupplier = varcharSemanticsSupplier;
        this.tableItemsSupplier = tableItemsSupplier;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect later loads.
     */
    public Map<String, String> getDdlCache() {
        return ddlCache;
    }

    public void clearTableDdlCache() {
        // Drops only table entries and keeps those of other object types; startsWith is
        // case-sensitive, so only the exact "TABLE:" prefix matches.
        ddlCache.entrySet().removeIf(e -> e.getKey().startsWith("TABLE:"));
    }

    public void clearAllCache() {
        ddlCache.clear();
    }

    public String formatDdlForDisplay(String rawDdl, String objectType) {
        // Only TABLE DDL from an Oracle source is rewritten. Text starting with "--" is a
        // placeholder or note and passes through unchanged; for example, objectType "VIEW" or a
        // non-Oracle source returns rawDdl as it is. A null semantics supplier means AS_IS is
        // used.
        if ("TABLE".equals(objectType) && rawDdl != null && !rawDdl.startsWith("--")) {
            ConnectionConfig srcConfig = sourceConfigSupplier.get();
            if (srcConfig != null && srcConfig.getDatabaseType() == DatabaseType.ORACLE) {
                VarcharSemantics semantics = varcharSemanticsSupplier != null ? varcharSemanticsSupplier.get() : VarcharSemantics.AS_IS;
                return DdlCleaner.applyVarcharSemantics(rawDdl, semantics);
            }
        }
        return rawDdl;
    }

    /**
     * Builds table DDL offline from metadata that is already loaded, and serves as the fallback
     * when live extraction fails. Returns null when an argument is missing or the dialect yields
     * blank DDL. Index statements are appended, and comment statements too except for MySQL, each
     * group under a "--" header with its count and each statement ending in ";". For example, two
     * indexes give a "-- Table Indexes (2)" header followed by two lines.
     */
    public static String buildLocalTableDdl(com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata tableMeta, DatabaseType dbType, String schema) {
        if (tableMeta == null || dbType == null) return null;
        DatabaseDialect dialect = DatabaseDialectFactory.getDialect(dbType);
        String ddl = dialect.generateCreateTableDdl(tableMeta, schema);
        if (ddl == null || ddl.isBlank()) return null;
        // Only the CREATE TABLE text is cleaned; the index and comment statements are appended as
        // the dialect returns them.
        ddl = DdlCleaner.cleanDdl(ddl);
        StringBuilder sb = new StringBuilder(ddl);
        if (tableMeta.getIndexes() != null && !tableMeta.getIndexes().isEmpty()) {
            List<String> idxDdls = dialect.generateCreateIndexDdl(tableMeta, schema);
            if (!idxDdls.isEmpty()) {
                sb.append("\n\n-- Table Indexes (").append(idxDdls.size()).append(")\n");
                for (String idx : idxDdls) sb.append(idx).append(";\n");
            }
        }
        if (dbType != DatabaseType.MYSQL) {
            List<String> commentDdls = dialect.generateCommentDdl(tableMeta, schema);
            if (commentDdls != null && !commentDdls.isEmpty()) {
                sb.append("\n\n-- Table & Column Comments (").append(commentDdls.size()).append(")\n");
                for (String commentSql : commentDdls) sb.append(commentSql).append(";\n");
            }
        }
        return sb.toString();
    }

    /**
     * Short form for callers with no metadata or table view. A TABLE loaded this way finds its
     * metadata through the table items supplier, and its refresh only extracts the DDL again.
     */
    public void loadAndDisplayDdl(String objectName, String objectType, javafx.scene.layout.StackPane container) {
        loadAndDisplayDdl(objectName, objectType, container, null, null, null);
    }

    public void loadAndDisplayDdl(String objectName, String objectType, javafx.scene.layout.StackPane container,
                                  com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata tableMeta,
                                  javafx.scene.control.TableView<? extends TableRowItem> tableView,
                                  Runnable onTableMetadataRefreshed) {
        // Uses the key format that clearTableDdlCache matches, so objectType must be exactly
        // "TABLE" for a table entry to be cleared there.
        String cacheKey = objectType + ":" + objectName;
        
        // The refresh action is built before the cache check, so cached views and fresh views get
        // the same behaviour. The non-table branch removes its own key and re-enters this method,
        // which then misses the cache and extracts again.
        Runnable refreshAction = "TABLE".equals(objectType) && tableMeta != null
            ? () -> refreshTableMetadataAndDdl(tableMeta, container, tableView, onTableMetadataRefreshed)
            : () -> {
                ddlCache.remove(cacheKey);
                loadAndDisplayDdl(objectName, objectType, container, tableMeta, tableView, onTableMetadataRefreshed);
            };

        // The latest request owns the container, so an older extraction that ends later leaves
        // it alone.
        Object request = new Object();
        container.getProperties().put(SchemaDdlInspectorPane.class, request);

        // A cache hit renders synchronously with no spinner and no connection; formatting is still
        // applied again on every display.
        if (ddlCache.containsKey(cacheKey)) {
            String cached = ddlCache.get(cacheKey);
            String displayDdl = formatDdlForDisplay(cached, objectType);
            container.getChildren().setAll(PlSqlSyntaxHighlighter.createSourceView(objectName, objectType, displayDdl, refreshAction));
            return;
        }

        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(30, 30);
        javafx.scene.control.Label loadingLbl = new javafx.scene.control.Label("Extracting " + objectType + " DDL from Source...");
        loadingLbl.getStyleClass().add("text-muted");
        javafx.scene.layout.VBox loadingBox = new javafx.scene.layout.VBox(8, pi, loadingLbl);
        loadingBox.setAlignment(javafx.geometry.Pos.CENTER);
        // The spinner is shown before the config check, so a missing config replaces it at once
        // with a placeholder.
        container.getChildren().setAll(loadingBox);

        ConnectionConfig srcConfig = sourceConfigSupplier.get();
        if (srcConfig == null) {
            container.getChildren().setAll(createPlaceholderDetail("Source connection configuration unavailable."));
            return;
        }

        // From here on, work runs on a virtual thread, so the container is touched only through
        // Platform.runLater. The try-with-resources closes the connection and then the query
        // session, even when extraction fails.
        Thread.ofVirtual().name("ExtractDdl-" + objectName).start(() -> {
            try (com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.QuerySession qs = com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.openQuerySession("Inspect DDL: " + objectName);
                 java.sql.Connection conn = com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager.getConnection(srcConfig, "ExtractPool", true)) {
                
                String ddl = null;
                if ("TABLE".equals(objectType)) {
                    com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata resolvedTableMeta = tableMeta;
                    // Without passed-in metadata, the first table item whose name matches
                    // case-insensitively is used; if none matches, null goes on to
                    // extractTableDdl.
                    if (resolvedTableMeta == null && tableItemsSupplier != null) {
                        for (TableRowItem item : tableItemsSupplier.get()) {
                            if (item.getMetadata() != null && objectName.equalsIgnoreCase(item.getMetadata().getTableName())) {
                                resolvedTableMeta = item.getMetadata();
                                break;
                            }
                        }
                    }
                    ddl = com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor.extractTableDdl(conn, srcConfig, resolvedTableMeta);
                } else {
                    DatabaseDialect dialect = DatabaseDialectFactory.getDialect(srcConfig.getDatabaseType());
                    // A failure in native extraction is logged at debug level only and ends in the
                    // placeholder text below, so for non-table objects this call never reaches the
                    // outer catch.
                    try {
                        ddl = dialect.extractObjectDdl(conn, srcConfig.getSchemaName(), objectName, objectType);
                    } catch (Exception ex) {
                        logger.debug("Native DDL extraction failed for {} {}: {}", objectType, objectName, ex.getMessage());
                    }
                    // Placeholder text from the dialect (starting with "--") is not cleaned.
                    if (ddl != null && !ddl.startsWith("--")) {
                        ddl = DdlCleaner.cleanDdl(ddl);
                    }
                }

                // A null or blank result becomes a comment line, so the view always has text and
                // the cache records that this object returned nothing.
                if (ddl == null || ddl.isBlank()) {
                    ddl = "-- No DDL definition returned by database dialect for " + objectType + " " + objectName;
                }
                // The entry is stored before formatting, so the cache always holds raw DDL.
                ddlCache.put(cacheKey, ddl);
                
                String displayDdl = formatDdlForDisplay(ddl, objectType);
                Platform.runLater(() -> { if (container.getProperties().get(SchemaDdlInspectorPane.class) == request) container.getChildren().setAll(PlSqlSyntaxHighlighter.createSourceView(objectName, objectType, displayDdl, refreshAction)); });
            } catch (Exception ex) {
                logger.warn("Failed to extract DDL for {} {}: {}", objectType, objectName, ex.getMessage());
                
                // When extraction fails, for example because the connection cannot be opened, a
                // TABLE with passed-in metadata falls back to locally built DDL, which is cached
                // like a real result. Only the parameter is checked, so metadata found through the
                // supplier gets no fallback.
                if ("TABLE".equals(objectType) && tableMeta != null) {
                    try {
                        String fallbackDdl = buildLocalTableDdl(tableMeta, srcConfig.getDatabaseType(), srcConfig.getSchemaName());
                        if (fallbackDdl != null && !fallbackDdl.isBlank()) {
                            ddlCache.put(cacheKey, fallbackDdl);
                            String displayDdl = formatDdlForDisplay(fallbackDdl, objectType);
                            Platform.runLater(() -> { if (container.getProperties().get(SchemaDdlInspectorPane.class) == request) container.getChildren().setAll(PlSqlSyntaxHighlighter.createSourceView(objectName, objectType, displayDdl, refreshAction)); });
                            return;
                        }
                    } catch (Exception ignored) {}
                }

                // The error text is shown but not cached, so the refresh action or the next
                // selection tries extraction again.
                String errDdl = "-- Error extracting DDL: " + ex.getMessage();
                Platform.runLater(() -> { if (container.getProperties().get(SchemaDdlInspectorPane.class) == request) container.getChildren().setAll(PlSqlSyntaxHighlighter.createSourceView(objectName, objectType, errDdl, refreshAction)); });
            }
        });
    }

    /**
     * Reloads column metadata for the passed tableMeta, extracts its DDL again from that same
     * object, then repaints the table view and runs the callback. The cache key comes from the
     * metadata's table name, so it matches a loaded entry only if that entry was stored under the
     * same objectName.
     */
    public void refreshTableMetadataAndDdl(com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata tableMeta,
                                           javafx.scene.layout.StackPane container,
                                           javafx.scene.control.TableView<? extends TableRowItem> tableView,
                                           Runnable onTableMetadataRefreshed) {
        if (tableMeta == null) return;
        String tableName = tableMeta.getTableName();
        String cacheKey = "TABLE:" + tableName;
        
        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(30, 30);
        javafx.scene.control.Label loadingLbl = new javafx.scene.control.Label("Refreshing columns & DDL from database...");
        loadingLbl.getStyleClass().add("text-muted");
        javafx.scene.layout.VBox loadingBox = new javafx.scene.layout.VBox(8, pi, loadingLbl);
        loadingBox.setAlignment(javafx.geometry.Pos.CENTER);
        container.getChildren().setAll(loadingBox);
        Object request = new Object();
        container.getProperties().put(SchemaDdlInspectorPane.class, request);
        
        ConnectionConfig srcConfig = sourceConfigSupplier.get();
        if (srcConfig == null) {
            container.getChildren().setAll(createPlaceholderDetail("Source connection configuration unavailable."));
            return;
        }
        
        Thread.ofVirtual().name("RefreshTableDdl-" + tableName).start(() -> {
            try (com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.QuerySession qs = com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.openQuerySession("Refresh Table: " + tableName);
                 java.sql.Connection conn = com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager.getConnection(srcConfig, "ExtractPool", true)) {
                SchemaExtractor.refreshTableColumnsAndMetadata(conn, srcConfig, tableMeta);
                // The old entry is removed before extraction, so if extraction then throws, no
                // stale DDL is left and the next load queries again.
                ddlCache.remove(cacheKey);
                
                String ddl = SchemaExtractor.extractTableDdl(conn, srcConfig, tableMeta);
                if (ddl == null || ddl.isBlank()) {
                    ddl = "-- No DDL definition returned by database dialect for TABLE " + tableName;
                }
                ddlCache.put(cacheKey, ddl);
                
                String displayDdl = formatDdlForDisplay(ddl, "TABLE");
                // The table view refresh, the callback and the new source view all happen in one
                // runLater task, in that order.
                Platform.runLater(() -> {
                    if (tableView != null) {
                        tableView.refresh();
                    }
                    if (onTableMetadataRefreshed != null) {
                        onTableMetadataRefreshed.run();
                    }
                    // The refresh action calls back into this method rather than
                    // loadAndDisplayDdl, so every later refresh reloads the metadata too. A newer
                    // load or refresh of this container keeps its own view.
                    if (container.getProperties().get(SchemaDdlInspectorPane.class) == request) container.getChildren().setAll(PlSqlSyntaxHighlighter.createSourceView(tableName, "TABLE", displayDdl, 
                        () -> refreshTableMetadataAndDdl(tableMeta, container, tableView, onTableMetadataRefreshed)));
                });
            } catch (Exception ex) {
                // Unlike loadAndDisplayDdl, this method has no local fallback; the error text is
                // shown along with a retry action.
                logger.error("Failed to refresh table {}: {}", tableName, ex.getMessage(), ex);
                String errDdl = "-- Error refreshing table metadata: " + ex.getMessage();
                Platform.runLater(() -> { if (container.getProperties().get(SchemaDdlInspectorPane.class) == request) container.getChildren().setAll(PlSqlSyntaxHighlighter.createSourceView(tableName, "TABLE", errDdl, 
                    () -> refreshTableMetadataAndDdl(tableMeta, container, tableView, onTableMetadataRefreshed))); });
            }
        });
    }

    /**
     * Builds a centred, faded icon above a muted bold message; the method is static, so it needs
     * no pane instance.
     */
    public static javafx.scene.layout.VBox createPlaceholderDetail(String message) {
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(12);
        box.setAlignment(javafx.geometry.Pos.CENTER);
        javafx.scene.control.Label icon = new javafx.scene.control.Label("📑");
        icon.setStyle("-fx-font-size: 36px; -fx-opacity: 0.4;");
        javafx.scene.control.Label lbl = new javafx.scene.control.Label(message);
        lbl.getStyleClass().addAll("text-muted", "text-bold");
        box.getChildren().addAll(icon, lbl);
        return box;
    }
}
