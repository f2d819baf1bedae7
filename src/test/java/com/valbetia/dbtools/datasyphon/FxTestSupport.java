/*
 * Starts the JavaFX toolkit once for the tests that build views, and runs code on the FX thread
 * and waits for its result.
 */
package com.valbetia.dbtools.datasyphon;

import javafx.application.Platform;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class FxTestSupport {
    private static boolean started;

    private FxTestSupport() {
    }

    public static synchronized void startFx() {
        if (started) {
            return;
        }
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Platform.startup(() -> ready.complete(null));
        Platform.setImplicitExit(false);
        ready.join();
        started = true;
    }

    /** Runs the call on the FX thread and returns its result, rethrowing what it throws. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits until every task queued on the FX thread before this call has run. */
    public static void waitForFx() throws Exception {
        onFx(() -> null);
    }
}
