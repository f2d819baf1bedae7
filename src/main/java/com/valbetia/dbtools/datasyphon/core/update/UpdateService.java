/*
 * Checks whether a newer DataSyphon version has been published. The address of a small version
 * document comes from the system property datasyphon.update.url, or else from the environment
 * variable DATASYPHON_UPDATE_URL. The document is a properties text: lines starting with # are
 * comments, and the line "version=2.0.8" names the latest version. checkNow returns at once; a
 * virtual thread fetches the document over HTTP, compares its version with the running one part by
 * part as numbers (2.0.10 is newer than 2.0.9), and the result is shown in an Alert owned by the
 * given window. A silent check shows only a newer version and keeps every other outcome to the log.
 */
package com.valbetia.dbtools.datasyphon.core.update;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdateService {
    private static final Logger logger = LoggerFactory.getLogger(UpdateService.class);

    /** The running version; the About window shows the same number. */
    public static final String CURRENT_VERSION = "2.0.7";
    public static final String URL_PROPERTY = "datasyphon.update.url";
    public static final String URL_ENV = "DATASYPHON_UPDATE_URL";

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    enum Outcome { NEWER, UP_TO_DATE, FAILED, NOT_CONFIGURED }

    /** What a check found: the latest version for NEWER and UP_TO_DATE, the reason for FAILED. */
    record Result(Outcome outcome, String latestVersion, String error) {}

    private UpdateService() {
    }

    /**
     * Starts a check and returns at once; never throws. Without silent, the user always hears the
     * outcome; with silent, only a newer version is shown.
     */
    public static void checkNow(Stage owner, boolean silent) {
        try {
            String address = configuredAddress();
            Thread.ofVirtual().name("UpdateCheck").start(() -> {
                Result result = check(address);
                if (!silent || result.outcome() == Outcome.NEWER) {
                    Platform.runLater(() -> showResult(owner, address, result));
                }
            });
        } catch (Exception e) {
            logger.warn("Update check could not start", e);
        }
    }

    static String configuredAddress() {
        String address = System.getProperty(URL_PROPERTY);
        if (address == null || address.isBlank()) {
            address = System.getenv(URL_ENV);
        }
        return address == null || address.isBlank() ? null : address.trim();
    }

    /** Fetches the version document at the address and compares it with CURRENT_VERSION. */
    static Result check(String address) {
        if (address == null) {
            logger.info("Update check skipped: neither {} nor {} is set", URL_PROPERTY, URL_ENV);
            ConsoleLogger.warn("Update check: no update source is configured.");
            return new Result(Outcome.NOT_CONFIGURED, null, null);
        }
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(address)).timeout(TIMEOUT).GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            Properties doc = new Properties();
            doc.load(new StringReader(response.body()));
            String latest = doc.getProperty("version", "").trim();
            if (!latest.matches("\\d+(\\.\\d+)*")) {
                throw new IllegalStateException("no version=N.N.N line in the document");
            }
            boolean newer = compareVersions(latest, CURRENT_VERSION) > 0;
            logger.info("Update check: latest {}, running {}", latest, CURRENT_VERSION);
            if (newer) {
                ConsoleLogger.info("Update check: version " + latest + " is available (running " + CURRENT_VERSION + ").");
            } else {
                ConsoleLogger.success("Update check: DataSyphon " + CURRENT_VERSION + " is up to date.");
            }
            return new Result(newer ? Outcome.NEWER : Outcome.UP_TO_DATE, latest, null);
        } catch (Exception e) {
            // Some failures carry their text only in a cause, a refused connection none at all.
            Throwable t = e;
            while (t.getMessage() == null && t.getCause() != null) {
                t = t.getCause();
            }
            String reason = t.getMessage() != null ? t.getMessage() : e.getClass().getSimpleName();
            logger.warn("Update check against {} failed: {}", address, reason);
            ConsoleLogger.error("Update check failed: " + reason);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return new Result(Outcome.FAILED, null, reason);
        }
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0, so 2.1 equals
     * 2.1.0 and 2.0.10 is newer than 2.0.9. Both must consist of digits and dots.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return Long.compare(va, vb);
            }
        }
        return 0;
    }

    private static void showResult(Stage owner, String address, Result result) {
        String title = I18n.get("update.title");
        Alert alert = switch (result.outcome()) {
            case NEWER -> DialogHelper.createAlert(Alert.AlertType.INFORMATION, title,
                    I18n.get("update.newer.header"),
                    I18n.get("update.newer.content", result.latestVersion(), CURRENT_VERSION));
            case UP_TO_DATE -> DialogHelper.createSuccessAlert(title,
                    I18n.get("update.current.header"),
                    I18n.get("update.current.content", CURRENT_VERSION));
            case FAILED -> DialogHelper.createAlert(Alert.AlertType.ERROR, title,
                    I18n.get("update.failed.header"),
                    I18n.get("update.failed.content", address, result.error()));
            case NOT_CONFIGURED -> DialogHelper.createAlert(Alert.AlertType.WARNING, title,
                    I18n.get("update.not_configured.header"),
                    I18n.get("update.not_configured.content", URL_PROPERTY, URL_ENV));
        };
        // The About window may have closed while the check ran; a closed window cannot own it.
        if (owner != null && owner.isShowing()) {
            alert.initOwner(owner);
        }
        alert.show();
    }
}
