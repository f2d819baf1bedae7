/*
 * Keeps console log lines and a live table of running queries in static state guarded by the class
 * lock, and pushes both to registered listeners on the JavaFX thread. Each log call formats a
 * timestamped line, appends it to a bounded history, and hands the text to string listeners and
 * the record to record listeners. Listeners that register late get the history replayed. Query
 * tracking is scoped by QuerySession objects: opening the first session drops stale entries,
 * beginActiveQuery and endActiveQuery move entries between running and finished, and closing the
 * last session empties the table. Every change to the table goes out as an immutable snapshot
 * list.
 */
package com.valbetia.dbtools.datasyphon.core.logging;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Lightweight singleton logger for the Console tab in DataSyphon.
 * <p>
 * Usage:
 *   ConsoleLogger.info("message");
 *   ConsoleLogger.warn("message");
 *   ConsoleLogger.error("message");
 *   ConsoleLogger.success("message");
 *   ConsoleLogger.action("message");
 * <p>
 * Listeners are notified on the JavaFX Application Thread via Platform.runLater.
 */
public final class ConsoleLogger {
    /**
     * Wall-clock time to the second only, so log lines and query entries carry no date.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    public enum Level { INFO, SUCCESS, WARN, ERROR, ACTION }
    public enum QueryStatus { RUNNING, DONE, ERROR }

    /**
     * Structured log record for styled console rendering.
     */
    public record LogRecord(String timestamp, Level level, String message, String formattedText) {}

    public static final class QuerySession implements AutoCloseable {
        /**
         * Makes close idempotent, so an explicit close plus try-with-resources lowers the shared
         * session count only once.
         */
        private final AtomicBoolean closed = new AtomicBoolean(false);

        private QuerySession() {}

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                closeQuerySession();
            }
        }
    }

    /**
     * An immutable snapshot of one tracked query. Every state change puts a new instance under the
     * same id, so listeners holding an older list never see it change.
     */
    public record ActiveQueryEntry(long id,
                                   long firstStartTimeMillis,
                                   long currentRunStartMillis,
                                   String startTimestamp,
                                   String target,
                                   String baseContext,
                                   String sql,
                                   boolean systemQuery,
                                   QueryStatus status,
                                   int executionCount,
                                   boolean batchExecution,
                                   long totalBatchRows,
                                   long accumulatedDurationMs,
                                   String batchUnit) {
        /**
         * Builds the compact context string used in the Console UI.
         * Includes batch/execution metadata when relevant.
         */
        public String context() {
            String base = baseContext != null ? baseContext.trim() : "";
            if (batchExecution) {
                String unit = (batchUnit != null && !batchUnit.isBlank()) ? batchUnit.trim() : "rows";
                String batchInfo;
                if (executionCount > 1) {
                    // Example: executionCount 3, totalBatchRows 1500 and unit "rows" give "× 3
                    // batches (1,500 rows)", grouped by the default locale. This is joined to a
                    // non-empty base context with " • ".
                    batchInfo = String.format("× %,d batches%s", executionCount,
                            totalBatchRows > 0 ? String.format(" (%,d %s)", totalBatchRows, unit) : "");
                } else if (totalBatchRows > 0) {
                    batchInfo = String.format("batch: %,d %s", totalBatchRows, unit);
                } else {
                    batchInfo = "batch";
                }
                return base.isEmpty() ? batchInfo : base + " • " + batchInfo;
            }

            if (executionCount > 1) {
                String countInfo = String.format("× %,d execs", executionCount);
                return base.isEmpty() ? countInfo : base + " • " + countInfo;
            }
            return base;
        }

        /**
         * Calculates total active elapsed time for this entry.
         * Includes paused accumulated duration and current running segment.
         */
        public long elapsedMillis(long nowMillis) {
            if (status == QueryStatus.RUNNING) {
                // The clamp keeps a clock step backwards from making the running segment negative.
                // Example: 400 ms accumulated, a run started at 10,000 and now at 10,250 give 650.
                return accumulatedDurationMs + Math.max(0, nowMillis - currentRunStartMillis);
            }
            return accumulatedDurationMs;
        }
    }

    /**
     * These lists are changed only inside synchronized methods. Dispatch iterates over copies, so
     * a listener that removes itself during a callback does not disturb the loop.
     */
    private static final List<Consumer<String>> listeners = new ArrayList<>();
    private static final List<Consumer<LogRecord>> recordListeners = new ArrayList<>();
    private static final List<Consumer<List<ActiveQueryEntry>>> activeQueriesListeners = new ArrayList<>();

    /**
     * Once 1500 records are held, each new record drops the oldest one.
     */
    private static final int MAX_HISTORY = 1500;
    /**
     * Upper bound on the active query table. Eviction is done in beginActiveQuery.
     */
    private static final int MAX_STREAM_ENTRIES = 100;
    private static final Deque<LogRecord> recordHistory = new ArrayDeque<>(MAX_HISTORY);
    /**
     * Insertion order matters: beginActiveQuery takes the last value as the tail and evicts from
     * the front. Re-putting an existing id keeps its position.
     */
    private static final Map<Long, ActiveQueryEntry> activeQueries = new LinkedHashMap<>();
    private static final AtomicLong queryIdSeq = new AtomicLong(1);

    /**
     * Count of open QuerySession objects. Zero means queries are tracked outside any session.
     */
    private static int activeSessionCount = 0;

    public static synchronized void addListener(Consumer<String> listener) {
        listeners.add(listener);
        if (!recordHistory.isEmpty()) {
            // The new listener gets the whole history as one concatenated string. This runs
            // synchronously on the caller's thread, not through runLater.
            listener.accept(buildHistoryString());
        }
    }

    public static synchronized void removeListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    public static synchronized void addRecordListener(Consumer<LogRecord> listener) {
        recordListeners.add(listener);
        // The replay runs on the caller's thread while the class lock is held. A listener that
        // waits on another thread needing this lock would block.
        for (LogRecord rec : recordHistory) {
            listener.accept(rec);
        }
    }

    public static synchronized void removeRecordListener(Consumer<LogRecord> listener) {
        recordListeners.remove(listener);
    }

    public static synchronized QuerySession openQuerySession(String sessionName) {
        // Entries left over from sessionless use are dropped when the first session opens. No
        // snapshot is sent, so listeners keep the old list until the next change.
        if (activeSessionCount == 0 && !activeQueries.isEmpty()) {
            activeQueries.clear();
        }
        activeSessionCount++;
        return new QuerySession();
    }

    private static synchronized void closeQuerySession() {
        if (activeSessionCount > 0) {
            activeSessionCount--;
        }
        // When the last session closes, the table is wiped and listeners get an empty list.
        if (activeSessionCount == 0 && !activeQueries.isEmpty()) {
            activeQueries.clear();
            dispatchActiveQueries(List.of());
        }
    }

    public static synchronized void addActiveQueriesListener(Consumer<List<ActiveQueryEntry>> listener) {
        // A null listener is ignored without error.
        if (listener == null) {
            return;
        }
        activeQueriesListeners.add(listener);
        // The caller's listener gets the current snapshot at once and synchronously.
        listener.accept(List.copyOf(activeQueries.values()));
    }

    public static synchronized void removeActiveQueriesListener(Consumer<List<ActiveQueryEntry>> listener) {
        activeQueriesListeners.remove(listener);
    }

    public static synchronized long beginActiveQuery(String target, String context, String sql, boolean systemQuery) {
        return beginActiveQuery(target, context, sql, systemQuery, false, 0, "rows");
    }

    public static synchronized long beginActiveQuery(String target, String baseContext, String sql,
                                                     boolean systemQuery, boolean isBatch, int batchRows) {
        return beginActiveQuery(target, baseContext, sql, systemQuery, isBatch, batchRows, "rows");
    }

    public static synchronized long beginActiveQuery(String target, String baseContext, String sql,
                                                     boolean systemQuery, boolean isBatch, int batchRows,
                                                     String batchUnit) {
        long nowMs = System.currentTimeMillis();
        String effBaseCtx = baseContext != null ? baseContext.trim() : "";
        String effUnit = (batchUnit == null || batchUnit.isBlank()) ? "rows" : batchUnit.trim();
        // A negative batch count is treated as zero.
        long addRows = Math.max(0, batchRows);

        // Keep same request in same Running entry and bump total counters.
        if (activeSessionCount > 0 && !activeQueries.isEmpty()) {
            // Walks all values to reach the most recently inserted entry.
            ActiveQueryEntry tail = null;
            for (ActiveQueryEntry entry : activeQueries.values()) {
                tail = entry;
            }

            // Only a finished tail (DONE or ERROR) is reused. A tail that is still RUNNING leads
            // to a new, concurrent entry. Reuse needs every identifying field to match, using the
            // trimmed context and the normalized unit.
            if (tail != null && tail.status() != QueryStatus.RUNNING) {
                boolean sameRequest = tail.systemQuery() == systemQuery
                        && tail.batchExecution() == isBatch
                        && Objects.equals(tail.batchUnit(), effUnit)
                        && Objects.equals(tail.target(), target)
                        && Objects.equals(tail.baseContext(), effBaseCtx)
                        && Objects.equals(tail.sql(), sql);

                if (sameRequest) {
                    // Reopens the same row: status goes back to RUNNING with a fresh run start,
                    // the count rises by one and the rows are added. Accumulated time is kept, so
                    // elapsedMillis keeps growing across runs. Example: 2 executions, 1,000 rows
                    // and 300 ms become 3 executions, 1,000 plus addRows rows, and still 300 ms
                    // until the run ends.
                    ActiveQueryEntry updated = new ActiveQueryEntry(
                            tail.id(),
                            tail.firstStartTimeMillis(),
                            nowMs,
                            tail.startTimestamp(),
                            tail.target(),
                            tail.baseContext(),
                            tail.sql(),
                            tail.systemQuery(),
                            QueryStatus.RUNNING,
                            tail.executionCount() + 1,
                            tail.batchExecution(),
                            tail.totalBatchRows() + addRows,
                            tail.accumulatedDurationMs(),
                            tail.batchUnit()
                    );
                    activeQueries.put(tail.id(), updated);
                    dispatchActiveQueries(List.copyOf(activeQueries.values()));
                    return tail.id();
                }
            }
        }

        // Ids are unique within the JVM and start at 1, so an id handed out never refers to a
        // different query later.
        long id = queryIdSeq.getAndIncrement();
        String timestamp = LocalTime.now().format(TIME_FMT);
        ActiveQueryEntry entry = new ActiveQueryEntry(
                id,
                nowMs,
                nowMs,
                timestamp,
                target,
                effBaseCtx,
                sql,
                systemQuery,
                QueryStatus.RUNNING,
                1,
                isBatch,
                addRows,
                0L,
                effUnit
        );
        activeQueries.put(id, entry);

        // The oldest finished entry is evicted first. Only when every entry is running is the
        // oldest one removed, so the map never exceeds 100 entries.
        while (activeQueries.size() > MAX_STREAM_ENTRIES) {
            Long evictKey = null;
            for (ActiveQueryEntry candidate : activeQueries.values()) {
                if (candidate.status() != QueryStatus.RUNNING) {
                    evictKey = candidate.id();
                    break;
                }
            }
            if (evictKey == null) {
                evictKey = activeQueries.keySet().iterator().next();
            }
            activeQueries.remove(evictKey);
        }

        dispatchActiveQueries(List.copyOf(activeQueries.values()));
        return id;
    }

    public static synchronized void endActiveQuery(long id) {
        endActiveQuery(id, false);
    }

    public static synchronized void endActiveQuery(long id, boolean failed) {
        ActiveQueryEntry cur = activeQueries.get(id);
        if (cur == null) {
            return;
        }
        // Measures only the current run segment. Earlier runs are already counted in
        // accumulatedDurationMs.
        long runDuration = Math.max(0, System.currentTimeMillis() - cur.currentRunStartMillis());

        // Safety fallback: if no active session, do not keep stacked running items.
        if (activeSessionCount <= 0) {
            // Outside any session the ended entry is removed instead of marked finished. If
            // nothing else is still running, the leftovers are cleared too.
            activeQueries.remove(id);
            boolean anyRunning = false;
            for (ActiveQueryEntry e : activeQueries.values()) {
                if (e.status() == QueryStatus.RUNNING) {
                    anyRunning = true;
                    break;
                }
            }
            if (!anyRunning) {
                activeQueries.clear();
            }
            dispatchActiveQueries(List.copyOf(activeQueries.values()));
            return;
        }

        // currentRunStartMillis is left unchanged. Because the status is no longer RUNNING,
        // elapsedMillis now returns only the accumulated total.
        ActiveQueryEntry finished = new ActiveQueryEntry(
                cur.id(),
                cur.firstStartTimeMillis(),
                cur.currentRunStartMillis(),
                cur.startTimestamp(),
                cur.target(),
                cur.baseContext(),
                cur.sql(),
                cur.systemQuery(),
                failed ? QueryStatus.ERROR : QueryStatus.DONE,
                cur.executionCount(),
                cur.batchExecution(),
                cur.totalBatchRows(),
                cur.accumulatedDurationMs() + runDuration,
                cur.batchUnit()
        );
        activeQueries.put(id, finished);
        dispatchActiveQueries(List.copyOf(activeQueries.values()));
    }

    public static synchronized void clearActiveQueries() {
        if (!activeQueries.isEmpty()) {
            activeQueries.clear();
            dispatchActiveQueries(List.of());
        }
    }

    public static synchronized List<ActiveQueryEntry> getActiveQueries() {
        return List.copyOf(activeQueries.values());
    }

    /**
     * Called only from synchronized methods, so copying the listener list here is consistent. An
     * exception from one listener is swallowed so the rest still get the snapshot.
     */
    private static void dispatchActiveQueries(List<ActiveQueryEntry> snapshot) {
        List<Consumer<List<ActiveQueryEntry>>> listenersSnapshot = new ArrayList<>(activeQueriesListeners);
        Runnable dispatch = () -> {
            for (Consumer<List<ActiveQueryEntry>> listener : listenersSnapshot) {
                try {
                    listener.accept(snapshot);
                } catch (Exception ignored) {
                }
            }
        };

        try {
            // runLater throws IllegalStateException when the FX toolkit is not started. Listeners
            // then run synchronously on the calling thread, still inside the class lock.
            Platform.runLater(dispatch);
        } catch (IllegalStateException e) {
            // Fallback for non-FX runtimes (e.g., unit tests) where toolkit is missing.
            dispatch.run();
        }
    }

    public static void info(String message)    { log(Level.INFO,    message); }
    public static void success(String message) { log(Level.SUCCESS, message); }
    public static void warn(String message)    { log(Level.WARN,    message); }
    public static void error(String message)   { log(Level.ERROR,   message); }
    public static void action(String message)  { log(Level.ACTION,  message); }

    public static synchronized void log(Level level, String message) {
        String timestamp = LocalTime.now().format(TIME_FMT);
        // %-7s pads the level name to seven characters so messages line up. %n ends each line with
        // the platform separator, so the concatenated history needs no extra separators.
        String formatted = String.format("[%s] [%-7s] %s%n", timestamp, level.name(), message);

        LogRecord record = new LogRecord(timestamp, level, message, formatted);

        // Trims to one below the cap before adding, so the deque never holds more than MAX_HISTORY
        // records.
        while (recordHistory.size() >= MAX_HISTORY) {
            recordHistory.pollFirst();
        }
        recordHistory.addLast(record);

        List<Consumer<String>> listenersSnapshot = new ArrayList<>(listeners);
        List<Consumer<LogRecord>> recordListenersSnapshot = new ArrayList<>(recordListeners);

        Runnable dispatch = () -> {
            for (Consumer<String> l : listenersSnapshot) {
                try { l.accept(formatted); } catch (Exception ignored) { }
            }
            for (Consumer<LogRecord> rl : recordListenersSnapshot) {
                try { rl.accept(record); } catch (Exception ignored) { }
            }
        };
        try {
            Platform.runLater(dispatch);
        } catch (IllegalStateException e) {
            // No FX toolkit (unit tests): dispatch synchronously.
            dispatch.run();
        }
    }

    public static synchronized void clear() {
        // Only the stored history is emptied. Listeners are not notified and active queries are
        // untouched.
        recordHistory.clear();
    }

    public static synchronized String getHistory() {
        return buildHistoryString();
    }

    private static String buildHistoryString() {
        if (recordHistory.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (LogRecord rec : recordHistory) {
            sb.append(rec.formattedText());
        }
        return sb.toString();
    }
}
