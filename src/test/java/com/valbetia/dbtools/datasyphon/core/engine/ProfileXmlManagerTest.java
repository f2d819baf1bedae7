/*
 * Profile files: every field the wizard builds comes back from a saved file, the unsaved-changes
 * text is stable and encrypts nothing, passwords are stored encrypted, a shared export opens under
 * another install's keys, and a file that is not a profile fails with a readable message.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.core.security.KeyManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfileXmlManagerTest {

    @TempDir
    Path tmp;

    private String savedHome;

    @BeforeEach
    void pointHomeAtTemp() throws Exception {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        // Clearing the keys held in memory makes the first save in each test create a fresh key
        // under the new home.
        KeyManager.resetForTesting();
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
        KeyManager.resetForTesting();
    }

    private static ConnectionConfig conn(DatabaseType type, String db, String password) {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(type);
        c.setHost("db.local");
        c.setPort(5433);
        c.setDatabaseName(db);
        c.setSchemaName("public");
        c.setUsername("scott");
        c.setPassword(password);
        c.setCustomJdbcUrl("jdbc:postgresql://db.local:5433/" + db + "?ssl=false");
        return c;
    }

    /** Every field set away from its default; excludedTables and the WHERE map in the given order. */
    private static FullProfileConfig fullProfile(boolean reversed) {
        FullProfileConfig p = new FullProfileConfig();
        p.setProfileName("HR -> HR_COPY (ทดสอบ)");
        p.setDescription("Nightly <copy> & check");
        p.setDatabaseType(DatabaseType.POSTGRESQL);
        p.setSourceConfig(conn(DatabaseType.POSTGRESQL, "hr", "s3cret-Pw!"));
        p.setTargetConfig(conn(DatabaseType.MYSQL, "hr_copy", ""));
        p.setConflictMode(ConflictMode.TRUNCATE_ONLY);
        p.setVarcharSemantics(VarcharSemantics.CHAR);
        p.setCopyStructure(false);
        p.setCopyData(false);
        p.setCopyViews(false);
        p.setCopySequences(false);
        p.setCopyTriggers(true);
        p.setCopyRoutines(false);
        p.setExcludeTablePatterns("TMP_%, BAK_%");
        p.setSelectedTableNames(new ArrayList<>(List.of("EMP", "DEPT")));
        p.setSelectedViews(new ArrayList<>(List.of("V_EMP")));
        p.setSelectedSequences(new ArrayList<>());
        p.setSelectedTriggers(new ArrayList<>(List.of("TRG_A", "TRG_B")));
        // selectedRoutines stays null: nothing remembered

        FilterRuleProfile rules = new FilterRuleProfile();
        rules.setProfileName("Rules 2026");
        rules.setDescription("");
        rules.setCombineOperator(FilterRuleProfile.LogicalOperator.OR);
        rules.setFallbackCopyAll(false);
        RuleCondition literal = new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 1);
        RuleCondition expr = new RuleCondition("CREATED", RuleCondition.Operator.GREATER_OR_EQUAL, "SYSDATE - 30", 2, true);
        expr.setEnabled(false);
        // A condition with no value exercises a null value through save and load.
        RuleCondition noValue = new RuleCondition("CASE_NO", RuleCondition.Operator.IS_NULL, null, 3);
        rules.setConditions(new ArrayList<>(List.of(literal, expr, noValue)));
        Map<String, String> where = new LinkedHashMap<>();
        // Besides EMP, the names hold a dollar sign, a space and a leading digit, so they are not
        // plain identifiers.
        List<String> tables = new ArrayList<>(List.of("EMP", "SYS$LOG", "1ST TABLE"));
        if (reversed) {
            java.util.Collections.reverse(tables);
        }
        for (String t : tables) {
            where.put(t, t.equals("EMP") ? "STATUS = 'A' AND SAL > 100" : "");
        }
        rules.setTableCustomWhere(where);
        Set<String> excluded = new LinkedHashSet<>(reversed ? List.of("Z_AUDIT", "AUDIT_LOG") : List.of("AUDIT_LOG", "Z_AUDIT"));
        rules.setExcludedTables(excluded);
        p.setRuleProfile(rules);
        return p;
    }

    @Test
    void savedProfileComesBackFieldForFieldAndTheTextIsStable() throws Exception {
        FullProfileConfig original = fullProfile(false);
        String text = ProfileXmlManager.toXmlString(original);
        assertEquals(text, ProfileXmlManager.toXmlString(fullProfile(true)), "equal profiles, other insertion order");
        assertFalse(text.contains("s3cret-Pw!"));
        assertFalse(new File(tmp.toFile(), "home/.datasyphon/credential.key").exists(), "toXmlString made a key");

        File file = tmp.resolve("hr.syphon").toFile();
        ProfileXmlManager.saveProfile(original, file);
        String onDisk = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        // Enums are stored by their names: the conflict mode, the combine operator and an
        // operator.
        assertTrue(onDisk.contains("TRUNCATE_ONLY") && onDisk.contains(">OR<") && onDisk.contains(">GREATER_OR_EQUAL<"),
                "enums by name: " + onDisk);
        assertFalse(onDisk.contains("s3cret-Pw!"), "plain password on disk");
        // Unlike the text from toXmlString, the saved file holds the password in encrypted form.
        assertTrue(onDisk.contains("ENC(v1:"));

        FullProfileConfig loaded = ProfileXmlManager.loadProfile(file);
        // A loaded profile that produces the same text as the original shows that every field the
        // text covers survived the round trip.
        assertEquals(text, ProfileXmlManager.toXmlString(loaded));
        assertEquals("s3cret-Pw!", loaded.getSourceConfig().getPassword());
        assertEquals("", loaded.getTargetConfig().getPassword());
        assertEquals("HR -> HR_COPY (ทดสอบ)", loaded.getProfileName());
        assertEquals("Nightly <copy> & check", loaded.getDescription());
        assertEquals(ConflictMode.TRUNCATE_ONLY, loaded.getConflictMode());
        assertEquals(List.of("EMP", "DEPT"), loaded.getSelectedTableNames());
        assertEquals(List.of(), loaded.getSelectedSequences());
        assertNull(loaded.getSelectedRoutines());
        assertEquals("jdbc:postgresql://db.local:5433/hr?ssl=false", loaded.getSourceConfig().getEffectiveJdbcUrl());
        FilterRuleProfile rules = loaded.getRuleProfile();
        assertEquals(3, rules.getConditions().size());
        RuleCondition expr = rules.getConditions().get(1);
        assertEquals(RuleCondition.Operator.GREATER_OR_EQUAL, expr.getOperator());
        assertTrue(expr.isExpression());
        assertFalse(expr.isEnabled());
        assertEquals(3, rules.getConditions().get(2).getPriority());
        assertEquals("STATUS = 'A' AND SAL > 100", rules.getTableCustomWhere().get("EMP"));
        assertEquals("", rules.getTableCustomWhere().get("SYS$LOG"));
        // Set.of compares without order, so either insertion order passes.
        assertEquals(Set.of("AUDIT_LOG", "Z_AUDIT"), rules.getExcludedTables());

        // a changed password is a change, though it is never written out in the text
        original.getSourceConfig().setPassword("other");
        assertNotEquals(text, ProfileXmlManager.toXmlString(original));
    }

    @Test
    void partialRerunAndBlankProfilesSaveAndLoadWithDefaults() throws Exception {
        // like AbstractCopyEngine's rerun profile without an origin: no type, rules or semantics
        FullProfileConfig rerun = new FullProfileConfig();
        // This is a partial profile: no database type, rule profile, VARCHAR semantics or target.
        // Its description and selection are set to null.
        rerun.setProfileName("[Rerun] Replication Task");
        rerun.setDescription(null);
        rerun.setSourceConfig(conn(DatabaseType.MYSQL, "a", "pw"));
        rerun.setSelectedTableNames(null);
        File file = tmp.resolve("rerun.syphon").toFile();
        ProfileXmlManager.saveProfile(rerun, file);
        FullProfileConfig loaded = ProfileXmlManager.loadProfile(file);
        assertNull(loaded.getDatabaseType());
        assertNull(loaded.getRuleProfile());
        assertNull(loaded.getVarcharSemantics());
        assertNull(loaded.getTargetConfig());
        assertEquals("", loaded.getDescription());
        assertEquals(List.of(), loaded.getSelectedTableNames());
        assertEquals("pw", loaded.getSourceConfig().getPassword());

        // WizardContainer's fallback "blank": no connections at all
        FullProfileConfig blank = new FullProfileConfig();
        blank.setSelectedTableNames(java.util.Collections.emptyList());
        blank.setRuleProfile(new FilterRuleProfile());
        // Two calls on the same blank profile must give equal text and must not throw, even with
        // no source or target.
        assertEquals(ProfileXmlManager.toXmlString(blank), ProfileXmlManager.toXmlString(blank));
    }

    @Test
    void sharedExportOpensUnderAnotherInstallsKeys() throws Exception {
        FullProfileConfig original = fullProfile(false);
        File local = tmp.resolve("local.syphon").toFile();
        File shared = tmp.resolve("hr_shared.syphon").toFile();
        ProfileXmlManager.saveProfile(original, local);
        // The same profile is written twice: a normal save to local and a shared export to shared.
        ProfileXmlManager.exportShareProfile(original, shared);
        // The shared export must not hold the password in plain text either.
        assertFalse(Files.readString(shared.toPath()).contains("s3cret-Pw!"));

        // another machine: a new home folder and no keys in memory
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("other-home")).toString());
        KeyManager.resetForTesting();
        // The export still decrypts after the home folder and the keys in memory are replaced, so
        // reading it does not need the first install's key file.
        assertEquals("s3cret-Pw!", ProfileXmlManager.loadProfile(shared).getSourceConfig().getPassword());
        // the normal save is under the first install's key, so here its password is lost, not wrong
        FullProfileConfig foreign = ProfileXmlManager.loadProfile(local);
        assertEquals("", foreign.getSourceConfig().getPassword());
        // The other fields still load even though the password could not be decrypted.
        assertEquals("HR -> HR_COPY (ทดสอบ)", foreign.getProfileName());
    }

    @Test
    void failuresCarryAReadableMessage() throws Exception {
        File text = tmp.resolve("notes.syphon").toFile();
        // A plain text file must be rejected with a message that names the file.
        Files.writeString(text.toPath(), "just some notes");
        Exception ex = assertThrows(Exception.class, () -> ProfileXmlManager.loadProfile(text));
        assertTrue(ex.getMessage().contains("notes.syphon is not a DataSyphon profile"), ex.getMessage());

        File otherXml = tmp.resolve("pom.xml").toFile();
        // Well-formed XML with a different root is rejected with the same message as non-XML text.
        Files.writeString(otherXml.toPath(), "<project><modelVersion>4.0.0</modelVersion></project>");
        ex = assertThrows(Exception.class, () -> ProfileXmlManager.loadProfile(otherXml));
        assertTrue(ex.getMessage().contains("pom.xml is not a DataSyphon profile"), ex.getMessage());

        File missing = tmp.resolve("gone.syphon").toFile();
        ex = assertThrows(Exception.class, () -> ProfileXmlManager.loadProfile(missing));
        // For a missing file, the message must say so and name the file.
        assertTrue(ex.getMessage().contains("not found") && ex.getMessage().contains("gone.syphon"), ex.getMessage());

        ex = assertThrows(IllegalArgumentException.class, () -> ProfileXmlManager.saveProfile(null, missing));
        assertTrue(ex.getMessage().contains("no profile"), ex.getMessage());
        // Saving null fails before anything is written, so the target file is still absent.
        assertFalse(missing.exists());
    }

    @Test
    void keyFileIsReadableByItsOwnerOnly() throws Exception {
        // The first save creates the key file under the temporary home.
        ProfileXmlManager.saveProfile(fullProfile(false), tmp.resolve("hr.syphon").toFile());
        Path key = tmp.resolve("home/.datasyphon/credential.key");
        // Files.getPosixFilePermissions throws UnsupportedOperationException on file systems
        // without POSIX attributes. The expected string means read and write for the owner only.
        assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(key)));
    }
}
