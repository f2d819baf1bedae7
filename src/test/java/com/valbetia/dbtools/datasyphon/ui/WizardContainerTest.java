/*
 * Drives the wizard's Next button on the object selection step: it refuses to go on with no copy
 * scope, and with structure or data in scope but no table selected, each with its message; views
 * alone need no table and skip the rule step, and a selected table leads on to the rule step. With
 * no condition and the fallback off, the summary says that no row is copied.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WizardContainerTest {

    private static WizardContainer wizardOnStep2() throws Exception {
        return FxTestSupport.onFx(() -> {
            WizardContainer w = new WizardContainer();
            new Scene(w, 1200, 800);
            w.goToStep(1);
            return w;
        });
    }

    /** Presses Next on the FX thread and returns the step the wizard is on afterwards. */
    private static int pressNext(WizardContainer w) throws Exception {
        return FxTestSupport.onFx(() -> {
            String next = I18n.get("wizard.btn.next");
            Button btn = (Button) w.lookupAll(".button").stream()
                    .filter(n -> n instanceof Button b && next.equals(b.getText()))
                    .findFirst().orElseThrow();
            btn.fire();
            return w.getCurrentStep();
        });
    }

    private static boolean showsMessage(WizardContainer w, String key) throws Exception {
        String text = I18n.get(key);
        return FxTestSupport.onFx(() -> {
            w.applyCss(); // builds the summary's scroll pane skin, whose content lookupAll then reaches
            return w.lookupAll(".label").stream().anyMatch((Node n) -> n instanceof Label l && text.equals(l.getText()));
        });
    }

    @Test
    void nextRefusesNoScopeAndNoTable() throws Exception {
        WizardContainer w = wizardOnStep2();
        SchemaSelectionView schema = w.getSchemaView();

        assertEquals(1, pressNext(w));
        assertTrue(showsMessage(w, "wizard.val.table_required"));

        FxTestSupport.onFx(() -> {
            schema.setCopyStructure(false);
            schema.setCopyData(false);
            schema.setCopyViews(false);
            schema.setCopySequences(false);
            schema.setCopyTriggers(false);
            schema.setCopyRoutines(false);
            return null;
        });
        assertEquals(1, pressNext(w));
        assertTrue(showsMessage(w, "wizard.val.no_scope_selected"));

        // Views alone need no table; without data the rule step is skipped.
        FxTestSupport.onFx(() -> {
            schema.setCopyViews(true);
            return null;
        });
        assertEquals(3, pressNext(w));
    }

    @Test
    void aSelectedTableLeadsToTheRuleStep() throws Exception {
        WizardContainer w = wizardOnStep2();
        FxTestSupport.onFx(() -> {
            SchemaSelectionView.TableRowItem row = new SchemaSelectionView.TableRowItem(new TableMetadata("views_src", "orders"));
            row.setSelected(true);
            w.getSchemaView().getTableItems().add(row);
            return null;
        });
        assertEquals(2, pressNext(w));

        FxTestSupport.onFx(() -> {
            FilterRuleProfile rules = FilterRuleProfile.createDefaultTemplate();
            rules.setFallbackCopyAll(false);
            w.getRuleView().applyProfile(rules);
            return null;
        });
        assertEquals(3, pressNext(w));
        assertTrue(showsMessage(w, "summary.rules.none_skip"));
    }
}
