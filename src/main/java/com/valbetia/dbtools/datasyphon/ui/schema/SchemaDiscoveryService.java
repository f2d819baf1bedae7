/*
 * Runs schema discovery against a source database on one named virtual thread per request, and
 * callers such as UI controllers get results only through the callbacks they pass in. Each fetch
 * method gives the request its own cancel flag, stores the thread in activeFetchThread, starts it
 * and returns it. The thread opens a query session and a pooled connection, extracts metadata, and
 * clears activeFetchThread when it ends, unless a newer fetch has replaced it. cancelActiveFetch
 * and isCancelled use the latest fetch's flag and the thread reference; every listener hook and
 * every stage checks its own fetch's flag, so no further result callbacks fire after a cancel,
 * even once a new fetch has started, while the catch blocks pass failures to onError without
 * consulting the flag.
 */
package com.valbetia.dbtools.datasyphon.ui.schema;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class that orchestrates schema discovery and extraction on virtual threads.
 * Has no JavaFX dependency and is decoupled from UI controllers.
 * Supports cancellation of the active fetch.
 */
public class SchemaDiscoveryService {
    private static final Logger logger = LoggerFactory.getLogger(SchemaDiscoveryService.class);

    /**
     * The lasting cancel signal of the latest fetch: set by cancelActiveFetch and replaced by a
     * fresh flag at the start of each fetch, because the thread reference below is nulled both on
     * cancel and when a fetch ends. Each worker keeps its own flag, so a cancelled worker stays
     * cancelled when a new fetch starts.
     */
    private volatile java.util.concurrent.atomic.AtomicBoolean cancelFetchFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Volatile because the caller's thread writes it when a fetch starts or is cancelled, the
     * worker writes it in its finally block, and both read it.
     */
    private volatile Thread activeFetchThread = null;

    public void cancelActiveFetch() {
        // The flag is set before the interrupt, so the worker sees cancellation through
        // isCancelled even if it checks between these steps. With no fetch running this only sets
        // the flag, and the next fetch replaces it.
        cancelFetchFlag.set(true);
        if (activeFetchThread != null) {
            activeFetchThread.interrupt();
            activeFetchThread = null;
        }
    }

    public boolean isCancelled() {
        // Also true while the stored thread has its interrupt status set; after cancelActiveFetch
        // the reference is null, so the flag alone decides.
        return cancelFetchFlag.get() || (activeFetchThread != null && activeFetchThread.isInterrupted());
    }

    /**
     * Discovers matching tables starting from a JDBC connection configuration asynchronously
     * on a virtual thread.
     */
    public Thread fetchTablesAsync(
            ConnectionConfig srcConfig,
            String excludePatterns,
            DiscoveryProgressCallback progressCallback,
            TableDiscoveredCallback tableDiscoveredCallback,
            TableUpdatedCallback tableUpdatedCallback,
            Runnable onCompleted,
            java.util.function.Consumer<Exception> onError
    ) {
        // A fresh flag, so that a cancel from an earlier fetch does not suppress this fetch's
        // callbacks and this fetch does not revive a cancelled one.
        java.util.concurrent.atomic.AtomicBoolean cancelled = cancelFetchFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
        // Stored before it starts as well as returned, so cancelActiveFetch can interrupt this
        // worker.
        Thread fetchThread = Thread.ofVirtual()
                .name("Schema-Fetch-VirtualThread")
                .unstarted(() -> {
                    // The pooled FetchPool connection and the query session are
                    // try-with-resources, so both are closed before the catch and finally blocks
                    // run, even when extraction throws.
                    try (ConsoleLogger.QuerySession qs = ConsoleLogger.openQuerySession("Fetch Tables"); Connection conn = ConnectionManager.getConnection(srcConfig, "FetchPool", true)) {
                        // The list that extractTables returns is ignored here; callers receive
                        // tables only through onTableDiscovered and onTableUpdated, as the
                        // extractor reports them.
                        SchemaExtractor.extractTables(conn, srcConfig, excludePatterns, new SchemaExtractor.SchemaExtractionListener() {
                            @Override
                            public void onProgress(String stage, int current, int total, String tableName) {
                                // Each hook drops the event once cancelled, so the consumer stops
                                // receiving progress and tables as soon as cancel is requested,
                                // even while the extractor keeps running.
                                if (cancelled.get()) return;
                                if (progressCallback != null) {
                                    progressCallback.onProgress(stage, current, total, tableName);
                                }
                            }

                            @Override
                            public void onTableDiscovered(TableMetadata table) {
                                if (cancelled.get()) return;
                                if (tableDiscoveredCallback != null) {
                                    tableDiscoveredCallback.onTableDiscovered(table);
                                }
                            }

                            @Override
                            public void onTableUpdated(TableMetadata table) {
                                if (cancelled.get()) return;
                                if (tableUpdatedCallback != null) {
                                    tableUpdatedCallback.onTableUpdated(table);
                                }
                            }
                        });
                        
                        // onCompleted fires only for an uncancelled run that returned normally, so
                        // a cancelled run ends with no completion callback.
                        if (!cancelled.get() && onCompleted != null) {
                            onCompleted.run();
                        }
                    } catch (Exception ex) {
                        // Every failure, including a failure to get the connection or open the
                        // session, is logged with its stack trace and then forwarded to onError
                        // when one is given.
                        logger.error("[ACTION] Failed to fetch tables: {}", ex.getMessage(), ex);
                        if (onError != null) {
                            onError.accept(ex);
                        }
                    } finally {
                        // Runs in every outcome, so isCancelled stops looking at this thread once
                        // it has ended; a newer fetch's thread is left in place.
                        if (activeFetchThread == Thread.currentThread()) activeFetchThread = null;
                    }
                });
        activeFetchThread = fetchThread;
        fetchThread.start();
        return fetchThread;
    }

    @FunctionalInterface
    public interface DiscoveryProgressCallback {
        void onProgress(String stage, int current, int total, String tableName);
    }

    @FunctionalInterface
    public interface TableDiscoveredCallback {
        /**
         * Fired when a table has been discovered
         */
        void onTableDiscovered(TableMetadata table);
    }

    @FunctionalInterface
    public interface TableUpdatedCallback {
        /**
         * Fired when a discovered table's metadata is updated
         */
        void onTableUpdated(TableMetadata table);
    }

    /**
     * Lets fetchSingleCategoryAsync run any single listing, such as a call to one of the dialect's
     * listDetailed methods, using the dialect, open connection and schema name it resolves.
     */
    @FunctionalInterface
    public interface CategoryExtractor {
        java.util.List<DatabaseDialect.SchemaObject> extract(DatabaseDialect dialect, java.sql.Connection conn, String schemaName) throws Exception;
    }

    /**
     * Carries the five lists gathered by fetchAllAsync exactly as the extractor and dialect calls
     * returned them; they are neither copied nor checked.
     */
    public record AllDiscoveryResult(
            java.util.List<TableMetadata> tables,
            java.util.List<DatabaseDialect.SchemaObject> views,
            java.util.List<DatabaseDialect.SchemaObject> sequences,
            java.util.List<DatabaseDialect.SchemaObject> triggers,
            java.util.List<DatabaseDialect.SchemaObject> routines
    ) {}

    /**
     * Discovers all schema objects (Tables, Views, Sequences, Triggers, Routines)
     * in a single virtual-thread pass.
     */
    public Thread fetchAllAsync(
            ConnectionConfig srcConfig,
            String excludePatterns,
            DiscoveryProgressCallback progressCallback,
            TableDiscoveredCallback tableDiscoveredCallback,
            TableUpdatedCallback tableUpdatedCallback,
            java.util.function.Consumer<String> stageCallback,
            java.util.function.Consumer<AllDiscoveryResult> onCompleted,
            java.util.function.Consumer<Exception> onError
    ) {
        java.util.concurrent.atomic.AtomicBoolean cancelled = cancelFetchFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
        Thread fetchThread = Thread.ofVirtual()
                .name("FetchAll-VirtualThread")
                .unstarted(() -> {
                    try (ConsoleLogger.QuerySession qs = ConsoleLogger.openQuerySession("Fetch All Schema Objects"); Connection conn = ConnectionManager.getConnection(srcConfig, "FetchPool", true)) {
                        // The dialect resolved from the configured database type serves the four
                        // non-table stages, while tables go through SchemaExtractor.
                        DatabaseDialect dialect =
                                DatabaseDialectFactory
                                        .getDialect(srcConfig.getDatabaseType());
                        String schema = srcConfig.getSchemaName();

                        // 1. Tables
                        java.util.List<TableMetadata> tables = null;
                        // Each stage checks its flag before it starts, so a cancel takes effect
                        // at the next stage boundary and the later lists stay null. A stage that
                        // is already running stops early only if its call reacts to the interrupt.
                        if (!cancelled.get()) {
                            // stageCallback receives one fixed English label per stage, separate
                            // from the finer progress that the table extractor reports through
                            // progressCallback.
                            if (stageCallback != null) stageCallback.accept("Reading tables...");
                            tables = SchemaExtractor.extractTables(conn, srcConfig, excludePatterns,
                                    new SchemaExtractor.SchemaExtractionListener() {
                                        @Override
                                        public void onProgress(String stage, int current, int total, String tableName) {
                                            if (cancelled.get()) return;
                                            if (progressCallback != null) progressCallback.onProgress(stage, current, total, tableName);
                                        }
                                        @Override
                                        public void onTableDiscovered(TableMetadata table) {
                                            if (cancelled.get()) return;
                                            if (tableDiscoveredCallback != null) tableDiscoveredCallback.onTableDiscovered(table);
                                        }
                                        @Override
                                        public void onTableUpdated(TableMetadata table) {
                                            if (cancelled.get()) return;
                                            if (tableUpdatedCallback != null) tableUpdatedCallback.onTableUpdated(table);
                                        }
                                    });
                        }

                        // 2. Views
                        java.util.List<DatabaseDialect.SchemaObject> views = null;
                        if (!cancelled.get()) {
                            if (stageCallback != null) stageCallback.accept("Reading views...");
                            views = dialect.listDetailedViews(conn, schema);
                        }

                        // 3. Sequences
                        java.util.List<DatabaseDialect.SchemaObject> seqs = null;
                        if (!cancelled.get()) {
                            if (stageCallback != null) stageCallback.accept("Reading sequences...");
                            seqs = dialect.listDetailedSequences(conn, schema);
                        }

                        // 4. Triggers
                        java.util.List<DatabaseDialect.SchemaObject> trigs = null;
                        if (!cancelled.get()) {
                            if (stageCallback != null) stageCallback.accept("Reading triggers...");
                            trigs = dialect.listDetailedTriggers(conn, schema);
                        }

                        // 5. Routines
                        java.util.List<DatabaseDialect.SchemaObject> procs = null;
                        if (!cancelled.get()) {
                            if (stageCallback != null) stageCallback.accept("Reading routines...");
                            procs = dialect.listDetailedRoutines(conn, schema);
                        }

                        // The record is built only when no cancel arrived, so all five stages have
                        // run; a cancel during the last stage still suppresses the result.
                        if (!cancelled.get() && onCompleted != null) {
                            onCompleted.accept(new AllDiscoveryResult(tables, views, seqs, trigs, procs));
                        }
                    } catch (Exception ex) {
                        logger.error("[ACTION] Failed to fetch all objects: {}", ex.getMessage(), ex);
                        if (onError != null) {
                            onError.accept(ex);
                        }
                    } finally {
                        if (activeFetchThread == Thread.currentThread()) activeFetchThread = null;
                    }
                });
        activeFetchThread = fetchThread;
        fetchThread.start();
        return fetchThread;
    }

    /**
     * Discovers schema objects for a single category asynchronously.
     */
    public Thread fetchSingleCategoryAsync(
            String categoryName,
            ConnectionConfig srcConfig,
            CategoryExtractor extractor,
            java.util.function.Consumer<java.util.List<DatabaseDialect.SchemaObject>> onResult,
            Runnable onCompleted,
            java.util.function.Consumer<Exception> onError
    ) {
        java.util.concurrent.atomic.AtomicBoolean cancelled = cancelFetchFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
        Thread fetchThread = Thread.ofVirtual()
                .name("Fetch" + categoryName + "-VirtualThread")
                .unstarted(() -> {
                    // The category name is used in the thread name, the query session title and
                    // the error log.
                    try (ConsoleLogger.QuerySession qs = ConsoleLogger.openQuerySession("Fetch " + categoryName); Connection conn = ConnectionManager.getConnection(srcConfig, "FetchPool", true)) {
                        DatabaseDialect dialect =
                                DatabaseDialectFactory
                                        .getDialect(srcConfig.getDatabaseType());
                        // No cancel check comes before the extractor runs, so a cancel is noticed
                        // only after it returns; at that point both the result and the completion
                        // callback are suppressed.
                        java.util.List<DatabaseDialect.SchemaObject> items = extractor.extract(
                                dialect, conn, srcConfig.getSchemaName());
                        if (!cancelled.get()) {
                            // onResult runs before onCompleted, so a caller can store the items
                            // before it reacts to completion.
                            if (onResult != null) onResult.accept(items);
                            if (onCompleted != null) onCompleted.run();
                        }
                    } catch (Exception ex) {
                        logger.error("[ACTION] Failed to fetch {}: {}", categoryName, ex.getMessage(), ex);
                        if (onError != null) onError.accept(ex);
                    } finally {
                        if (activeFetchThread == Thread.currentThread()) activeFetchThread = null;
                    }
                });
        activeFetchThread = fetchThread;
        fetchThread.start();
        return fetchThread;
    }
}
