/*
 * Drives ConnectionView's connection test against the MariaDB test server: both sides right
 * connects and marks the view tested until a field changes, a wrong password fails without
 * marking it, and after cancelActiveTest no callback arrives and the target is not tried.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.TestDatabases;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test builds a view on the FX thread with applyConfig, starts testBothConnections, and
 * watches its progress and outcome callbacks along with the ConsoleLogger listeners. Results are
 * gathered in thread-safe lists or futures that the test thread waits on with timeouts. Listeners
 * are removed in finally blocks so later tests do not receive these records.
 */
class ConnectionViewTest {
    private static final String DB = "views_conn_test";

    /**
     * The database is recreated once for the whole class; every test connects to it and none
     * creates tables.
     */
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabases.recreate(TestDatabases.mysql(DB));
    }

    /**
     * The view is built and filled on the FX thread, with MYSQL as the type passed to applyConfig.
     */
    private static ConnectionView viewWith(ConnectionConfig source, ConnectionConfig target) throws Exception {
        return FxTestSupport.onFx(() -> {
            ConnectionView v = new ConnectionView();
            v.applyConfig(source, target, DatabaseType.MYSQL);
            return v;
        });
    }

    /**
     * The first callback takes progress messages, ignored here; the second gets the outcome and
     * completes the future. Up to 30 seconds are allowed for both connections.
     */
    private static boolean runTest(ConnectionView v) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        FxTestSupport.onFx(() -> {
            v.testBothConnections(msg -> { }, done::complete);
            return null;
        });
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void bothRightConnectUntilAFieldChanges() throws Exception {
        ConnectionView v = viewWith(TestDatabases.mysql(DB), TestDatabases.mysql(DB));
        // A freshly filled view has not been tested yet.
        assertFalse(v.isConnectionTestedAndValid());
        assertTrue(runTest(v));
        assertTrue(FxTestSupport.onFx(v::isConnectionTestedAndValid));

        // An edit after the test makes it untested again; the configs carry the form's values.
        ConnectionConfig src = FxTestSupport.onFx(() -> {
            // Applying even the same configs again counts as a change and clears the tested state.
            v.applyConfig(TestDatabases.mysql(DB), TestDatabases.mysql(DB), DatabaseType.MYSQL);
            return v.getSourceConfig();
        });
        assertFalse(FxTestSupport.onFx(v::isConnectionTestedAndValid));
        assertEquals(DatabaseType.MYSQL, src.getDatabaseType());
        // Equal effective URLs show that host, port and database name passed through the form
        // unchanged.
        assertEquals(TestDatabases.mysql(DB).getEffectiveJdbcUrl(), src.getEffectiveJdbcUrl());
        // The profile name joins the source and target database names with an arrow.
        assertEquals(DB + " -> " + DB, FxTestSupport.onFx(v::getProfileName));
    }

    @Test
    void wrongPasswordFails() throws Exception {
        ConnectionConfig wrong = TestDatabases.mysql(DB);
        // Only the target gets the wrong password, so the logged failure must name the target.
        wrong.setPassword(wrong.getPassword() + "-wrong");
        List<String> errors = new CopyOnWriteArrayList<>();
        Consumer<ConsoleLogger.LogRecord> listener = r -> {
            if (r.level() == ConsoleLogger.Level.ERROR) errors.add(r.message());
        };
        ConsoleLogger.addRecordListener(listener);
        errors.clear(); // the listener is first given the earlier history
        try {
            ConnectionView v = viewWith(TestDatabases.mysql(DB), wrong);
            assertFalse(runTest(v));
            assertFalse(FxTestSupport.onFx(v::isConnectionTestedAndValid));
            // Access denied is the server's own wording, passed on inside the logged error.
            assertTrue(errors.stream().anyMatch(m -> m.startsWith("Target connection failed") && m.contains("Access denied")), errors.toString());
        } finally {
            ConsoleLogger.removeRecordListener(listener);
        }
    }

    @Test
    void noCallbackAfterCancel() throws Exception {
        // The source points at a socket that accepts and never answers, so the test is still
        // connecting when it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            List<Socket> accepted = TestDatabases.acceptSilently(silent);
            ConnectionConfig hanging = TestDatabases.mysql(DB);
            hanging.setHost("127.0.0.1");
            hanging.setPort(silent.getLocalPort());
            ConnectionView v = viewWith(hanging, TestDatabases.mysql(DB));

            // The query session closing (an empty active-query list) marks the worker's end.
            CountDownLatch workerDone = new CountDownLatch(1);
            Consumer<List<ConsoleLogger.ActiveQueryEntry>> queries = l -> {
                if (l.isEmpty()) workerDone.countDown();
            };
            List<String> logged = new CopyOnWriteArrayList<>();
            Consumer<ConsoleLogger.LogRecord> log = r -> logged.add(r.message());
            CompletableFuture<Void> connecting = new CompletableFuture<>();
            List<Object> afterCancel = new CopyOnWriteArrayList<>();
            // A one-element array lets the callback lambdas read a flag that the FX task below
            // flips later.
            boolean[] cancelled = {false};
            ConsoleLogger.addActiveQueriesListener(queries);
            ConsoleLogger.addRecordListener(log);
            logged.clear();
            try {
                FxTestSupport.onFx(() -> {
                    v.testBothConnections(msg -> {
                        // Before the cancel, the first progress message completes connecting;
                        // after it, any message or outcome lands in afterCancel.
                        if (cancelled[0]) afterCancel.add(msg); else connecting.complete(null);
                    }, afterCancel::add);
                    return null;
                });
                // Waits until the worker has reported progress, so the cancel hits a test that is
                // still running.
                connecting.get(10, TimeUnit.SECONDS);
                FxTestSupport.onFx(() -> {
                    v.cancelActiveTest();
                    cancelled[0] = true;
                    return null;
                });
                // Closing the accepted sockets ends the hanging connect, so the worker can finish
                // instead of waiting for a timeout.
                for (Socket s : accepted) s.close();
                assertTrue(workerDone.await(30, TimeUnit.SECONDS));
                // Drains pending FX work, so a callback posted as the worker ended would already
                // be in afterCancel.
                FxTestSupport.waitForFx();
                assertEquals(List.of(), afterCancel);
                assertFalse(FxTestSupport.onFx(v::isConnectionTestedAndValid));
                // No Target connection record means the cancelled test never moved on to the
                // target.
                assertTrue(logged.stream().noneMatch(m -> m.startsWith("Target connection")), logged.toString());
            } finally {
                ConsoleLogger.removeActiveQueriesListener(queries);
                ConsoleLogger.removeRecordListener(log);
            }
        }
    }
}
