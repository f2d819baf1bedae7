/*
 * A profile file opened in the wizard, edited and saved back over the same file: the wizard
 * reports unsaved changes only after the edit, and the saved file holds the wizard's settings and
 * the password.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.FxTestSupport;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.core.security.KeyManager;
import com.valbetia.dbtools.datasyphon.ui.WizardContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test saves a profile, opens it in the wizard, changes one field and saves it back. It then
 * reloads the same file to check that nothing else was lost.
 */
class ProfileWizardRoundTripTest {

    /**
     * The temporary folder doubles as user.home. The profile file, the encryption key and the
     * recent list all end up under it.
     */
    @TempDir
    Path home;

    private String savedHome;

    @BeforeEach
    void pointHomeAtTemp() {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The reset stops a key from another home being reused, so the saved passwords are
        // encrypted under this folder's key.
        KeyManager.resetForTesting();
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
        KeyManager.resetForTesting();
    }

    @Test
    void openEditAndSaveThroughTheWizard() throws Exception {
        FullProfileConfig p = new FullProfileConfig();
        p.setProfileName("Nightly HR");
        p.setDatabaseType(DatabaseType.POSTGRESQL);
        for (boolean source : new boolean[] {true, false}) {
            ConnectionConfig c = new ConnectionConfig();
            c.setDatabaseType(DatabaseType.POSTGRESQL);
            c.setHost("db.local");
            c.setPort(5433);
            c.setDatabaseName(source ? "hr" : "hr_copy");
            c.setSchemaName("public");
            c.setUsername("scott");
            c.setPassword(source ? "tiger" : "lion");
            if (source) {
                p.setSourceConfig(c);
            } else {
                p.setTargetConfig(c);
            }
        }
        // The conflict mode, trigger copying and rule profile below are settings the wizard must
        // carry from the loaded file into the file it writes.
        p.setConflictMode(ConflictMode.UPDATE_EXISTING);
        p.setCopyTriggers(true);
        FilterRuleProfile rules = new FilterRuleProfile();
        rules.setCombineOperator(FilterRuleProfile.LogicalOperator.OR);
        // The arguments are the column, the operator, the value and the priority 1.
        rules.addCondition(new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 1));
        p.setRuleProfile(rules);
        File file = home.resolve("nightly.syphon").toFile();
        // The profile is written to disk first, so the wizard starts from a real file, as it would
        // when a user opens one.
        ProfileXmlManager.saveProfile(p, file);

        // WizardContainer is a JavaFX UI, so all wizard calls go through FxTestSupport.onFx. The
        // lambda's result comes back as saved.
        FullProfileConfig saved = FxTestSupport.onFx(() -> {
            WizardContainer wizard = new WizardContainer();
            assertFalse(wizard.hasUnsavedChanges(), "fresh wizard");
            // Passing the file ties the wizard to it, so saveProfileDirect can write back to the
            // same path without asking where.
            wizard.applyProfile(ProfileXmlManager.loadProfile(file), file);
            // Opening a profile must not count as an edit. Otherwise the user would be prompted to
            // save a file they never changed.
            assertFalse(wizard.hasUnsavedChanges(), "just opened");
            wizard.getConnectionView().setProfileName("Nightly HR v2");
            assertTrue(wizard.hasUnsavedChanges(), "after an edit");
            assertTrue(wizard.saveProfileDirect());
            assertFalse(wizard.hasUnsavedChanges(), "just saved");
            return ProfileXmlManager.loadProfile(file);
        });

        assertEquals("Nightly HR v2", saved.getProfileName());
        assertEquals(DatabaseType.POSTGRESQL, saved.getDatabaseType());
        // Both passwords survive even though the wizard never showed them as edited, so the save
        // must keep them and encrypt them again.
        assertEquals("tiger", saved.getSourceConfig().getPassword());
        assertEquals("lion", saved.getTargetConfig().getPassword());
        assertEquals("hr_copy", saved.getTargetConfig().getDatabaseName());
        assertEquals(5433, saved.getSourceConfig().getPort());
        assertEquals(ConflictMode.UPDATE_EXISTING, saved.getConflictMode());
        assertTrue(saved.isCopyTriggers());
        assertEquals(FilterRuleProfile.LogicalOperator.OR, saved.getRuleProfile().getCombineOperator());
        assertEquals("RECV_NO", saved.getRuleProfile().getConditions().get(0).getColumnName());
        // Saving also puts the profile at the top of the recent list under its new name. That list
        // is kept under the temporary home.
        assertEquals("Nightly HR v2", RecentProfileManager.getRecentProfiles().get(0).getName());
    }
}
