/*
 * Checks that the ending step offers Load Rerun Profile only for a run that produced a rerun file,
 * that the button hands over that file, and that a later summary replaces the earlier one.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class EndingViewTest {

    @Test
    void rerunButtonOnlyWithRerunFileAndPassesIt() throws Exception {
        FxTestSupport.onFx(() -> {
            EndingView view = new EndingView();
            List<File> loaded = new ArrayList<>();
            view.setOnRerunProfileAction(loaded::add);

            File rerun = new File("/tmp/x_rerun_20250101_000000.syphon");
            ExecutionDashboardView.ExecutionSummaryData failed = data(false);
            failed.failedObjects = List.of(new FailedObjectEntry("customers", "TABLE_DATA", "DATA",
                    "Data too long", "22001", null, 0));
            failed.rerunProfileFile = rerun;
            view.setSummaryData(failed);
            rerunButton(view).orElseThrow().fire();
            assertEquals(List.of(rerun), loaded);

            view.setSummaryData(data(true));
            assertTrue(rerunButton(view).isEmpty());
            return null;
        });
    }

    private static ExecutionDashboardView.ExecutionSummaryData data(boolean success) {
        ExecutionDashboardView.ExecutionSummaryData d = new ExecutionDashboardView.ExecutionSummaryData();
        d.success = success;
        d.duration = Duration.ofSeconds(3);
        d.failedObjects = List.of();
        return d;
    }

    private static Optional<Button> rerunButton(Node node) {
        if (node instanceof Button b && I18n.get("ending.btn.load_rerun").equals(b.getText())) {
            return Optional.of(b);
        }
        List<Node> children = node instanceof ScrollPane sp ? List.of(sp.getContent())
                : node instanceof Parent p ? p.getChildrenUnmodifiable() : List.of();
        return children.stream().map(EndingViewTest::rerunButton).flatMap(Optional::stream).findFirst();
    }
}
