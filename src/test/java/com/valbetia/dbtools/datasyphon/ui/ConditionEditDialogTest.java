/*
 * Drives ConditionEditDialog on the FX thread: an edited condition comes back as a new object
 * with every field kept and the given priority, and OK with a blank column is refused with a
 * message until a column and value are entered.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test opens the dialog through open, which calls ConditionEditDialog.show inside
 * Platform.runLater so the test thread stays free. pane then finds the showing DialogPane, and
 * press fires its buttons. The future from open stays incomplete while the dialog is open, so
 * isDone shows whether OK closed it. All node lookups and button fires run on the FX thread
 * through FxTestSupport.onFx.
 */
class ConditionEditDialogTest {

    /** Opens the dialog without waiting for it; the future completes when it closes. */
    private static CompletableFuture<Optional<RuleCondition>> open(RuleCondition existing, int priority) throws Exception {
        // The FX toolkit must be running before runLater can accept work.
        FxTestSupport.startFx();
        CompletableFuture<Optional<RuleCondition>> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(ConditionEditDialog.show(null, existing, priority)));
        return result;
    }

    /**
     * Polls the FX thread up to 50 times, 100 ms apart (about five seconds), for a showing window
     * whose scene root is a DialogPane. The dialog appears only after the runLater task from open
     * has run.
     */
    private static DialogPane pane() throws Exception {
        for (int i = 0; i < 50; i++) {
            DialogPane p = FxTestSupport.onFx(() -> Window.getWindows().stream()
                    .filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane)
                    .map(r -> (DialogPane) r)
                    .findFirst().orElse(null));
            if (p != null) {
                return p;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("dialog did not open");
    }

    /** The column and value fields, the only technical-mono text fields. */
    private static List<TextField> fields(DialogPane p) {
        return p.lookupAll(".technical-mono").stream().map(n -> (TextField) n).toList();
    }

    private static void press(DialogPane p, ButtonBar.ButtonData data) throws Exception {
        FxTestSupport.onFx(() -> {
            for (ButtonType t : p.getButtonTypes()) {
                // Fires every button whose data matches, through the button's own fire, so the
                // dialog runs its usual result handling.
                if (t.getButtonData() == data) {
                    ((Button) p.lookupButton(t)).fire();
                }
            }
            return null;
        });
    }

    @Test
    void editReturnsNewConditionWithEveryFieldKept() throws Exception {
        // Each field differs from the new-condition defaults seen below (expression on, disabled,
        // NOT_IN), and priority 2 differs from the 7 passed in, so every field can be told apart
        // in the result.
        RuleCondition existing = new RuleCondition("KIND", RuleCondition.Operator.NOT_IN, "a, b", 2, true);
        existing.setEnabled(false);
        var result = open(existing, 7);
        press(pane(), ButtonBar.ButtonData.OK_DONE);

        RuleCondition c = result.get(10, TimeUnit.SECONDS).orElseThrow();
        assertNotSame(existing, c);
        assertEquals("KIND", c.getColumnName());
        assertEquals(RuleCondition.Operator.NOT_IN, c.getOperator());
        assertEquals("a, b", c.getValue());
        assertEquals(7, c.getPriority());
        assertTrue(c.isExpression());
        assertFalse(c.isEnabled());
    }

    @Test
    void blankColumnIsRefusedAndCancelGivesNothing() throws Exception {
        var result = open(null, 3);
        DialogPane p = pane();
        // The column is blank, so OK must leave the dialog open and show a visible, non-blank
        // label styled danger.
        press(p, ButtonBar.ButtonData.OK_DONE);
        assertFalse(result.isDone());
        assertTrue(FxTestSupport.onFx(() -> p.lookupAll(".danger").stream()
                .anyMatch(n -> n instanceof Label l && l.isVisible() && !l.getText().isBlank())));

        FxTestSupport.onFx(() -> {
            // The first field is the column and the second the value; the spaces around ID are
            // gone in the result.
            fields(p).get(0).setText(" ID ");
            fields(p).get(1).setText("%x%");
            return null;
        });
        press(p, ButtonBar.ButtonData.OK_DONE);
        RuleCondition c = result.get(10, TimeUnit.SECONDS).orElseThrow();
        assertEquals("ID", c.getColumnName());
        // Operator, expression flag and enabled were never touched, so these are a new condition's
        // defaults.
        assertEquals(RuleCondition.Operator.LIKE, c.getOperator());
        assertEquals(3, c.getPriority());
        assertFalse(c.isExpression());
        assertTrue(c.isEnabled());

        var cancelled = open(null, 1);
        press(pane(), ButtonBar.ButtonData.CANCEL_CLOSE);
        assertTrue(cancelled.get(10, TimeUnit.SECONDS).isEmpty());
    }
}
