/*
 * Tests the update check without a display: the numeric version comparison, and the outcome of a
 * check against version documents served by a loopback HTTP server the test starts, against a port
 * nothing listens on, and with no address configured.
 */
package com.valbetia.dbtools.datasyphon.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * compareVersions is checked directly. Then check is pointed at URLs, and its Result is read for
 * an outcome and the version found. The HTTP server binds to loopback on a port the system picks
 * and is stopped in finally, so a failed assertion cannot leave it running.
 */
class UpdateServiceTest {

    @Test
    void comparesVersionsNumerically() {
        // Segments compare as numbers: 10 beats 9, though "10" sorts before "9" as text.
        assertTrue(UpdateService.compareVersions("2.0.10", "2.0.9") > 0);
        assertTrue(UpdateService.compareVersions("2.0.9", "2.0.10") < 0);
        assertEquals(0, UpdateService.compareVersions("2.0.7", "2.0.7"));
        // A missing segment counts as 0, so 2.1 equals 2.1.0 and 3 beats 2.9.9.
        assertEquals(0, UpdateService.compareVersions("2.1", "2.1.0"));
        assertTrue(UpdateService.compareVersions("2.1", "2.0.9") > 0);
        assertTrue(UpdateService.compareVersions("3", "2.9.9") > 0);
    }

    @Test
    void checkReportsNewerUpToDateAndFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The # line is passed over, and the value after version= is what latestVersion returns.
        serve(server, "/newer.txt", "# stand-in\nversion=2.0.10\n");
        serve(server, "/same.txt", "version=2.0.7\n");
        // A body with no version= line gives FAILED rather than an exception.
        serve(server, "/garbled.txt", "latest: soon\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            UpdateService.Result newer = UpdateService.check(base + "/newer.txt");
            assertEquals(UpdateService.Outcome.NEWER, newer.outcome());
            assertEquals("2.0.10", newer.latestVersion());
            assertEquals(UpdateService.Outcome.UP_TO_DATE, UpdateService.check(base + "/same.txt").outcome());
            assertEquals(UpdateService.Outcome.FAILED, UpdateService.check(base + "/garbled.txt").outcome());
            // No context is registered for this path, so the server answers 404, which also counts
            // as FAILED.
            assertEquals(UpdateService.Outcome.FAILED, UpdateService.check(base + "/missing.txt").outcome());
        } finally {
            server.stop(0);
        }

        // Binding port 0 and then closing the socket yields a loopback port with no listener, so
        // the check meets a refused connection.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        UpdateService.Result refused = UpdateService.check("http://127.0.0.1:" + freePort + "/version.txt");
        assertEquals(UpdateService.Outcome.FAILED, refused.outcome());
        assertEquals(UpdateService.Outcome.NOT_CONFIGURED, UpdateService.check(null).outcome());
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front as the byte count of the UTF-8 body, and close ends the
            // exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
