/*
 * Checks that the ending step offers Load Rerun Profile only for a run that produced a rerun file,
 * that the button hands over that file, that a later summary replaces the earlier one, and that a
 * failed run with no failed entry speaks of neither failed objects nor a rerun profile.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test builds and reads its view inside FxTestSupport.onFx, so the nodes are made and
 * inspected on the FX thread.
 */
class EndingViewTest {

    @Test
    void rerunButtonOnlyWithRerunFileAndPassesIt() throws Exception {
        FxTestSupport.onFx(() -> {
            EndingView view = new EndingView();
            List<File> loaded = new ArrayList<>();
            // The action callback adds each file the button hands over to this list, so the list
            // records both what was passed and how many times.
            view.setOnRerunProfileAction(loaded::add);

            // java.io.File only holds the path, so the file need not exist for the view to pass it
            // on.
            File rerun = new File("/tmp/x_rerun_20250101_000000.syphon");
            ExecutionDashboardView.ExecutionSummaryData failed = data(false);
            failed.failedObjects = List.of(new FailedObjectEntry("customers", "TABLE_DATA", "DATA",
                    "Data too long", "22001", null, 0));
            failed.rerunProfileFile = rerun;
            view.setSummaryData(failed);
            ((Button) rerunButton(view).orElseThrow()).fire();
            // A single fire must pass exactly the rerun file set on the summary, once.
            assertEquals(List.of(rerun), loaded);

            // The second summary has no rerun file and reports success, so the button must be gone
            // from the rebuilt view rather than left over from the first summary.
            view.setSummaryData(data(true));
            assertTrue(rerunButton(view).isEmpty());
            return null;
        });
    }

    @Test
    void failedRunWithoutFailedEntriesSaysItStopped() throws Exception {
        FxTestSupport.onFx(() -> {
            EndingView view = new EndingView();
            view.setSummaryData(data(false));
            assertTrue(labeled(view, I18n.get("ending.subtitle.stopped")).isPresent());
            // A failed summary with an empty failedObjects list must not fall back to the
            // failed-count subtitle with a count of 0.
            assertTrue(labeled(view, I18n.get("ending.subtitle.failed", 0)).isEmpty());
            return null;
        });
    }

    /**
     * Leaves rerunProfileFile unset and failedObjects empty, so a test sets either one only when
     * it needs it.
     */
    private static ExecutionDashboardView.ExecutionSummaryData data(boolean success) {
        ExecutionDashboardView.ExecutionSummaryData d = new ExecutionDashboardView.ExecutionSummaryData();
        d.success = success;
        d.duration = Duration.ofSeconds(3);
        d.failedObjects = List.of();
        return d;
    }

    /**
     * Matches on the localized label text, so the lookup follows whatever text the bundle gives
     * that key.
     */
    private static Optional<Labeled> rerunButton(Node node) {
        return labeled(node, I18n.get("ending.btn.load_rerun"));
    }

    /**
     * Depth-first search that returns the first Labeled whose text equals the given text, or an
     * empty Optional if none matches.
     */
    private static Optional<Labeled> labeled(Node node, String text) {
        if (node instanceof Labeled l && text.equals(l.getText())) {
            return Optional.of(l);
        }
        // A ScrollPane's content is reached through getContent, because a ScrollPane with no skin
        // built does not list that content among its children; any other non-Parent node ends the
        // search on that branch.
        List<Node> children = node instanceof ScrollPane sp ? List.of(sp.getContent())
                : node instanceof Parent p ? p.getChildrenUnmodifiable() : List.of();
        // Children are searched in their list order, and findFirst stops at the first branch that
        // yields a match.
        return children.stream().map(n -> labeled(n, text)).flatMap(Optional::stream).findFirst();
    }
}
