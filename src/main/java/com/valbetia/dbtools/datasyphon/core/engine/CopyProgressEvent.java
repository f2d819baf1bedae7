/*
 * Carries one progress notification from a copy run to listeners: the event kind, per-table and
 * overall row counts, a message and an optional error. The core fields are final and set once by
 * the nine-argument constructor, which also stamps the creation time. The longer constructor calls
 * the shorter one and then adds overall progress, the current action and failed objects. log
 * builds a message-only event with every count at zero.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.time.LocalDateTime;
import java.util.List;

public class CopyProgressEvent {

    public enum EventType {
        STARTED,
        SCHEMA_STEP,
        DATA_STEP,
        TABLE_COUNTING,
        TABLE_COUNTED,
        TABLE_STARTED,
        TABLE_PROGRESS,
        TABLE_COMPLETED,
        OBJECTS_STEP,
        COMPLETED,
        FAILED,
        LOG_MESSAGE
    }

    private final EventType type;
    private final String currentTable;
    private final int currentTableIndex;
    private final int totalTables;
    private final long currentTableCopiedRows;
    private final long currentTableTotalRows;
    private final long overallCopiedRows;
    private final String message;
    private final LocalDateTime timestamp;
    private final Throwable error;
    /**
     * The value -1.0 stays in place when the nine-argument constructor is used, so readers can
     * tell that no overall fraction was supplied.
     */
    private double overallProgress = -1.0;
    private String currentAction;
    private List<FailedObjectEntry> failedObjects;

    public CopyProgressEvent(
            EventType type,
            String currentTable,
            int currentTableIndex,
            int totalTables,
            long currentTableCopiedRows,
            long currentTableTotalRows,
            long overallCopiedRows,
            String message,
            Throwable error
    ) {
        this.type = type;
        this.currentTable = currentTable;
        this.currentTableIndex = currentTableIndex;
        this.totalTables = totalTables;
        this.currentTableCopiedRows = currentTableCopiedRows;
        this.currentTableTotalRows = currentTableTotalRows;
        this.overallCopiedRows = overallCopiedRows;
        this.message = message;
        // The timestamp is taken when the event is built, not when a listener handles it.
        this.timestamp = LocalDateTime.now();
        this.error = error;
    }

    public CopyProgressEvent(
            EventType type,
            String currentTable,
            int currentTableIndex,
            int totalTables,
            long currentTableCopiedRows,
            long currentTableTotalRows,
            long overallCopiedRows,
            String message,
            Throwable error,
            double overallProgress,
            String currentAction,
            List<FailedObjectEntry> failedObjects
    ) {
        this(type, currentTable, currentTableIndex, totalTables, currentTableCopiedRows, 
                currentTableTotalRows, overallCopiedRows, message, error);
        this.overallProgress = overallProgress;
        this.currentAction = currentAction;
        // The list is stored by reference, and getFailedObjects returns that same instance.
        // Changes made to it after construction are therefore visible through the event.
        this.failedObjects = failedObjects;
    }

    /**
     * Produces a LOG_MESSAGE event with no table, no error and all indices and row counts zero.
     * overallProgress stays -1.0 and failedObjects stays null.
     */
    public static CopyProgressEvent log(String message) {
        return new CopyProgressEvent(
                EventType.LOG_MESSAGE,
                null,
                0,
                0,
                0,
                0,
                0,
                message,
                null
        );
    }

    public EventType getType() {
        return type;
    }

    public String getCurrentTable() {
        return currentTable;
    }

    public int getCurrentTableIndex() {
        return currentTableIndex;
    }

    public int getTotalTables() {
        return totalTables;
    }

    public long getCurrentTableCopiedRows() {
        return currentTableCopiedRows;
    }

    public long getCurrentTableTotalRows() {
        return currentTableTotalRows;
    }

    public long getOverallCopiedRows() {
        return overallCopiedRows;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public Throwable getError() {
        return error;
    }

    public double getOverallProgress() {
        return overallProgress;
    }

    public String getCurrentAction() {
        return currentAction;
    }

    public List<FailedObjectEntry> getFailedObjects() {
        return failedObjects;
    }
}
