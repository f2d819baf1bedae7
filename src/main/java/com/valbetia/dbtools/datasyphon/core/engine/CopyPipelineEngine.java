/*
 * Adapts the CopyEngine interface over an engine chosen by CopyEngineFactory from the task config.
 * Every lifecycle and status call is forwarded unchanged to that one delegate, which is created in
 * the constructor and never replaced. Callers can therefore build the engine from a config without
 * knowing which implementation runs.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngineFactory;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

public class CopyPipelineEngine implements CopyEngine {

    private final CopyEngine delegate;

    public CopyPipelineEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener) {
        // The constructor without an error handler passes null to the factory.
        this(config, progressListener, null);
    }

    public CopyPipelineEngine(CopyTaskConfig config,
                              Consumer<CopyProgressEvent> progressListener,
                              ErrorResolutionHandler errorResolutionHandler) {
        this.delegate = CopyEngineFactory.createEngine(config, progressListener, errorResolutionHandler);
    }

    @Override
    public void run() {
        delegate.run();
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public void setPaused(boolean paused) {
        delegate.setPaused(paused);
    }

    @Override
    public boolean isPaused() {
        return delegate.isPaused();
    }

    @Override
    public List<FailedObjectEntry> getFailedObjects() {
        return delegate.getFailedObjects();
    }

    @Override
    public File getAutoSavedRerunProfileFile() {
        return delegate.getAutoSavedRerunProfileFile();
    }

    @Override
    public File getAutoSavedErrorReportFile() {
        return delegate.getAutoSavedErrorReportFile();
    }

    @Override
    public long getElapsedMillis() {
        return delegate.getElapsedMillis();
    }

    /**
     * Gives callers direct access to the factory-built engine for members outside the CopyEngine
     * interface.
     */
    public CopyEngine getDelegate() {
        return delegate;
    }
}
