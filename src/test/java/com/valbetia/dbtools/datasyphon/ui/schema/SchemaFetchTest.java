/*
 * Drives the schema selection's background work: a DDL extraction that ends after a later
 * selection leaves that selection's DDL on screen, and a fetch cancelled while its database call
 * is still running delivers nothing once a new fetch has started.
 */
package com.valbetia.dbtools.datasyphon.ui.schema;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.TestDatabases;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Types;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Both tests hold one background job blocked on purpose, start a newer job, and then let the old
 * one finish, to check that only the newer job's result reaches the caller.
 */
class SchemaFetchTest {

    /**
     * A minimal table in schema shop with a single INT column named ID, enough for the pane to
     * render a DDL title.
     */
    private static TableMetadata table(String name) {
        TableMetadata t = new TableMetadata("shop", name);
        t.getColumns().add(new ColumnMetadata("ID", "INT", Types.INTEGER, 10, 0, false, null, null));
        return t;
    }

    @Test
    void anEarlierSelectionsDdlDoesNotReplaceALaterOne() throws Exception {
        // The source accepts connections and never answers, so the first extraction waits until
        // its socket is closed.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The accepted list fills with the sockets the silent server takes, which the test
            // later closes to release the blocked extraction.
            List<Socket> accepted = TestDatabases.acceptSilently(silent);
            ConnectionConfig source = new ConnectionConfig();
            source.setDatabaseType(DatabaseType.MYSQL);
            source.setHost("127.0.0.1");
            source.setPort(silent.getLocalPort());
            source.setDatabaseName("shop");
            source.setSchemaName("shop");
            source.setUsername("shop");
            source.setPassword("shop");
            // The extraction thread formats its DDL through this supplier just before it hands
            // the view to the FX thread.
            CompletableFuture<Thread> extraction = new CompletableFuture<>();
            // Completes the future with the first thread that calls the supplier off the FX
            // thread; calls made on the FX thread are ignored, and the later complete calls do
            // nothing.
            SchemaDdlInspectorPane pane = new SchemaDdlInspectorPane(() -> {
                if (!Platform.isFxApplicationThread()) extraction.complete(Thread.currentThread());
                return source;
            }, null, null);
            // Pre-caching the CUSTOMERS DDL lets the second selection display at once, while the
            // ORDERS extraction is still stuck on the silent socket.
            pane.getDdlCache().put("TABLE:CUSTOMERS", "CREATE TABLE CUSTOMERS (ID INT)");

            StackPane container = FxTestSupport.onFx(() -> {
                StackPane c = new StackPane();
                pane.loadAndDisplayDdl("ORDERS", "TABLE", c, table("ORDERS"), null, null);
                return c;
            });
            // Polls for up to 200 × 50 ms = 10 s until the first extraction has connected, so the
            // second selection is known to come while the first is in flight.
            for (int i = 0; i < 200 && accepted.isEmpty(); i++) Thread.sleep(50);
            assertFalse(accepted.isEmpty());
            FxTestSupport.onFx(() -> {
                pane.loadAndDisplayDdl("CUSTOMERS", "TABLE", container, table("CUSTOMERS"), null, null);
                return null;
            });
            // Closing the accepted sockets ends the first extraction's wait, so it runs on to its
            // end after the later selection.
            for (Socket s : accepted) s.close();
            // Waits up to 30 s for the extraction thread to reach the supplier, then joins it;
            // waitForFx then drains anything that thread posted to the FX thread before the labels
            // are read.
            extraction.get(30, TimeUnit.SECONDS).join();
            FxTestSupport.waitForFx();

            List<String> titles = FxTestSupport.onFx(() -> container.lookupAll(".label").stream()
                    .map((Node n) -> ((Label) n).getText()).filter(t -> t.startsWith("TABLE: ")).toList());
            // Exactly one title must be shown, the later CUSTOMERS one; the late ORDERS result
            // must not add or replace a title.
            assertEquals(List.of("TABLE: CUSTOMERS"), titles);
        }
    }

    @Test
    void aCancelledFetchDeliversNothingAfterANewOne() throws Exception {
        ConnectionConfig db = TestDatabases.mysql("views_schema_fetch");
        TestDatabases.recreate(db);
        SchemaDiscoveryService service = new SchemaDiscoveryService();
        List<String> delivered = new CopyOnWriteArrayList<>();
        // The latch signals that the first fetch's lister has started, and the zero-permit
        // semaphore keeps that lister blocked until the test releases it.
        CountDownLatch listing = new CountDownLatch(1);
        Semaphore answer = new Semaphore(0);

        Thread first = service.fetchSingleCategoryAsync("Views", db, (dialect, conn, schema) -> {
            listing.countDown();
            // A database call that the cancel's interrupt does not end.
            answer.acquireUninterruptibly();
            // Clears the interrupt flag set by the cancel, so the lister returns normally, just as
            // a database call that ignored the interrupt would.
            Thread.interrupted();
            return List.of();
        }, items -> delivered.add("first items"), () -> delivered.add("first done"), ex -> { });
        assertTrue(listing.await(30, TimeUnit.SECONDS));
        // The cancel happens while the first lister is still blocked inside its call.
        service.cancelActiveFetch();

        // The second fetch's lister returns an empty list at once, and its error callback is
        // recorded too, so an unexpected error would show in the list.
        Thread second = service.fetchSingleCategoryAsync("Views", db, (dialect, conn, schema) -> List.of(),
                items -> delivered.add("second items"), () -> delivered.add("second done"), ex -> delivered.add("second error"));
        // Thread.join with a Duration returns true only if the thread ended within the timeout, so
        // the second fetch is complete before the first is let go.
        assertTrue(second.join(Duration.ofSeconds(30)));
        // Releasing the first lister only now means any result it delivered would arrive after the
        // second fetch's callbacks.
        answer.release();
        assertTrue(first.join(Duration.ofSeconds(30)));
        // Only the second fetch's callbacks may appear, items before done, with nothing from the
        // cancelled first fetch.
        assertEquals(List.of("second items", "second done"), delivered);
    }
}
