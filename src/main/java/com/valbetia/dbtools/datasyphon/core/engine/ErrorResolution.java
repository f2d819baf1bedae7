/*
 * The answers to a failed object during a copy: IGNORE records it and goes on, IGNORE_ALL does
 * the same and stops asking for later failures, CANCEL stops the run.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

public enum ErrorResolution {
    IGNORE,
    IGNORE_ALL,
    CANCEL
}
