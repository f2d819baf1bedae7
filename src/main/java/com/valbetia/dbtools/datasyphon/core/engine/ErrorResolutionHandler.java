/*
 * Asked by the copy engine what to do about each failed object. The UI answers with a dialog that
 * blocks the engine's thread until the user chooses.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

@FunctionalInterface
public interface ErrorResolutionHandler {
    ErrorResolution resolveError(FailedObjectEntry entry);
}
