/*
 * Drives the wizard's Next button on the object selection step: it refuses to go on with no copy
 * scope, and with structure or data in scope but no table selected, each with its message; views
 * alone need no table and skip the rule step, and a selected table leads on to the rule step. With
 * no condition and the fallback off, the summary says that no row is copied.
 *
 * A failed check's message is gone once the wizard moves to another step, and a dry run that a
 * rule change cancelled reports nothing over the new run started after it.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.TestDatabases;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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

    @Test
    void aFailedChecksMessageIsClearedOnAnotherStep() throws Exception {
        WizardContainer w = wizardOnStep2();
        assertEquals(1, pressNext(w));
        assertTrue(showsMessage(w, "wizard.val.table_required"));

        FxTestSupport.onFx(() -> {
            w.goToStep(0);
            return null;
        });
        assertFalse(showsMessage(w, "wizard.val.table_required"));
    }

    /** One condition on orders.id whose value expression waits for the named database lock. */
    private static FilterRuleProfile waitingFor(String lock, RuleCondition.Operator op) {
        FilterRuleProfile rules = new FilterRuleProfile();
        rules.getConditions().add(new RuleCondition("id", op, "GET_LOCK('" + lock + "', 20)", 1, true));
        return rules;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void aCancelledDryRunReportsNothingOverTheNextRun() throws Exception {
        ConnectionConfig db = TestDatabases.mysql("views_dry_run");
        TestDatabases.recreate(db);
        String first = "views_dry_run_first_" + System.nanoTime();
        String second = "views_dry_run_second_" + System.nanoTime();
        String secondDone = "Rule Dry-Run finished: 1 tables, 2 records verified.";
        List<String> finished = new CopyOnWriteArrayList<>();
        Consumer<ConsoleLogger.LogRecord> log = r -> {
            if (r.message().startsWith("Rule Dry-Run finished")) finished.add(r.message());
        };
        // The held locks keep each run's count query waiting until it is let go.
        try (Connection c = TestDatabases.connect(db); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE orders (id INT)");
            st.execute("INSERT INTO orders VALUES (1), (2), (3)");
            st.execute("SELECT GET_LOCK('" + first + "', 0), GET_LOCK('" + second + "', 0)");
            ConsoleLogger.addRecordListener(log);
            finished.clear();
            try {
                WizardContainer w = wizardOnStep2();
                RuleBuilderView rules = FxTestSupport.onFx(() -> {
                    w.getConnectionView().applyConfig(db, db, DatabaseType.MYSQL);
                    TableMetadata orders = new TableMetadata("views_dry_run", "orders");
                    orders.getColumns().add(new ColumnMetadata("id", "INT", Types.INTEGER, 10, 0, true, null, null));
                    SchemaSelectionView.TableRowItem row = new SchemaSelectionView.TableRowItem(orders);
                    row.setSelected(true);
                    w.getSchemaView().getTableItems().add(row);
                    w.getRuleView().applyProfile(waitingFor(first, RuleCondition.Operator.EQUALS));
                    w.getRuleView().runDryRun();
                    return w.getRuleView();
                });
                waitFor(() -> ConsoleLogger.getActiveQueries().stream().anyMatch(q -> q.sql() != null && q.sql().contains(first)));

                // A changed rule cancels the first run, whose count is still waiting, and a new
                // run starts at once.
                FxTestSupport.onFx(() -> {
                    rules.applyProfile(waitingFor(second, RuleCondition.Operator.GREATER_THAN));
                    rules.runDryRun();
                    return null;
                });
                st.execute("SELECT RELEASE_LOCK('" + second + "')");
                // The query list empties once both runs' sessions have closed, and each run posts
                // its summary before that.
                waitFor(() -> finished.contains(secondDone) && ConsoleLogger.getActiveQueries().isEmpty());
                FxTestSupport.waitForFx();
                assertEquals(List.of(secondDone), finished);
            } finally {
                ConsoleLogger.removeRecordListener(log);
            }
        }
    }
}
