/*
 * One object that failed during a copy run: its name, its type (TABLE_DDL, TABLE_DATA, INDEX,
 * SEQUENCE, ROUTINE, VIEW or TRIGGER), the phase it failed in, the error and SQLSTATE, the SQL
 * that failed, and the total of rows copied when it failed. Immutable, because entries pass from
 * the engine's thread to the FX thread.
 */
package com.valbetia.dbtools.datasyphon.core.model;

public final class FailedObjectEntry {
    private final String objectName;
    private final String objectType;
    private final String phase;
    private final String errorMessage;
    private final String sqlState;
    private final String failedSql;
    private final long copiedRows;

    public FailedObjectEntry(String objectName, String objectType, String phase, String errorMessage,
                             String sqlState, String failedSql, long copiedRows) {
        this.objectName = objectName;
        this.objectType = objectType;
        this.phase = phase;
        this.errorMessage = errorMessage;
        this.sqlState = sqlState;
        this.failedSql = failedSql;
        this.copiedRows = copiedRows;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getPhase() {
        return phase;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getSqlState() {
        return sqlState;
    }

    public String getFailedSql() {
        return failedSql;
    }

    public long getCopiedRows() {
        return copiedRows;
    }
}
