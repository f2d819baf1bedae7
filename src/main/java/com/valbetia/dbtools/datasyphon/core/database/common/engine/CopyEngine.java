/*
 * Defines a runnable copy job that can be cancelled, paused and resumed, and reports failed
 * objects, auto-saved rerun and error report files, and elapsed time, which defaults to zero.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.io.File;
import java.util.List;

/**
 * Interface for schema copy execution engines.
 */
public interface CopyEngine extends Runnable {
    void cancel();
    
    void setPaused(boolean paused);
    
    boolean isPaused();

    List<FailedObjectEntry> getFailedObjects();

    File getAutoSavedRerunProfileFile();

    File getAutoSavedErrorReportFile();

    default long getElapsedMillis() {
        return 0L;
    }
}
