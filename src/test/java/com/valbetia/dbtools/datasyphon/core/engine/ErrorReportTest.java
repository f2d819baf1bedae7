/*
 * Runs a MySQL to MySQL copy through CopyPipelineEngine in which one table fails for a real reason
 * (the target column is too narrow for the source data), and checks the files the engine writes
 * next to the origin profile: an HTML report that names the table with its values escaped, and a
 * rerun profile that loads with only that table selected. Rerunning from that profile once the
 * column is widened then copies the table cleanly and writes no new files.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.TestDatabases;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.security.KeyManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The test relies on a real MySQL server reached through TestDatabases, and it creates two
 * databases on it: one source and one target.
 */
class ErrorReportTest {

    @TempDir
    Path dir;
    /**
     * Keeps the real user.home so that restoreHome can put it back, and later tests in the same
     * JVM then see the usual home folder.
     */
    private String savedHome;

    // Saving the rerun profile encrypts its passwords with the key under ~/.datasyphon.
    @BeforeEach
    void pointHomeAtTemp() throws Exception {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createDirectories(dir.resolve("home")).toString());
        // Without this reset, a key already held in memory from an earlier home could be reused
        // instead of the key under the new home.
        KeyManager.resetForTesting();
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
        // The reset is repeated so the key made under this test's home does not carry into later
        // tests.
        KeyManager.resetForTesting();
    }

    @Test
    void failedTableGivesReportAndRerunProfileThatCopiesItAgain() throws Exception {
        ConnectionConfig source = TestDatabases.mysql("ending_report_src");
        ConnectionConfig target = TestDatabases.mysql("ending_report_dst");
        TestDatabases.recreate(source);
        TestDatabases.recreate(target);
        // The value holds every HTML-special character except the single quote: angle brackets, an
        // ampersand and double quotes. It is 30 characters long, which fits the source's
        // VARCHAR(60) but not the target's VARCHAR(10), so one value both causes the failure and
        // tests the escaping.
        String value = "<b>fish & \"chips\"</b> and more";
        try (Connection c = TestDatabases.connect(source); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE customers (id INT PRIMARY KEY, note VARCHAR(60))");
            // The value is concatenated into the SQL literal. This works only because it holds no
            // single quote.
            st.execute("INSERT INTO customers VALUES (1, '" + value + "')");
            // The orders table exists only in the source and has no reason to fail. The failed
            // list must therefore name customers alone, and the rerun profile must leave orders
            // out.
            st.execute("CREATE TABLE orders (id INT PRIMARY KEY)");
            st.execute("INSERT INTO orders VALUES (1), (2)");
        }
        try (Connection c = TestDatabases.connect(target); Statement st = c.createStatement()) {
            // The target's customers table is made too narrow on purpose, so copying the
            // 30-character note into it fails.
            st.execute("CREATE TABLE customers (id INT PRIMARY KEY, note VARCHAR(10))");
        }

        FullProfileConfig origin = new FullProfileConfig();
        origin.setProfileName("Nightly <Sync>");
        origin.setSourceConfig(source);
        origin.setTargetConfig(target);
        CopyTaskConfig config = new CopyTaskConfig();
        config.setSourceConfig(source);
        config.setTargetConfig(target);
        config.setCopySchemaStructures(true);
        config.setCopyData(true);
        config.setConflictMode(ConflictMode.TRUNCATE_ONLY);
        List<TableMetadata> all;
        try (Connection c = TestDatabases.connect(source)) {
            all = SchemaExtractor.extractTables(c, source);
        }
        config.setSelectedTables(all);
        config.setOriginProfile(origin);
        config.setOriginProfileFile(dir.resolve("nightly.syphon").toFile());

        // The listener ignores every event, since the test only inspects the engine's state after
        // run returns.
        CopyPipelineEngine engine = new CopyPipelineEngine(config, e -> { });
        engine.run();
        // Names are lower-cased so the check does not depend on the case in which the engine
        // reports the table.
        assertEquals(List.of("customers"),
                engine.getFailedObjects().stream().map(f -> f.getObjectName().toLowerCase()).toList());

        File report = engine.getAutoSavedErrorReportFile();
        File rerun = engine.getAutoSavedRerunProfileFile();
        assertNotNull(report);
        assertNotNull(rerun);
        assertEquals(dir.toFile(), report.getParentFile());
        assertEquals(dir.toFile(), rerun.getParentFile());
        String html = Files.readString(report.toPath(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<meta charset=\"UTF-8\">"));
        assertTrue(html.contains("Nightly &lt;Sync&gt;"), html);
        assertTrue(html.toLowerCase().contains("customers"), html);
        assertTrue(html.contains("&lt;b&gt;fish &amp; &quot;chips&quot;&lt;/b&gt;"), html);
        assertFalse(html.contains("<b>fish"), html);
        // The report has to name the rerun profile file so a user can find it.
        assertTrue(html.contains(rerun.getName()), html);

        // Loading decrypts the passwords with the key that saving created under the temporary
        // home.
        FullProfileConfig loaded = ProfileXmlManager.loadProfile(rerun);
        assertEquals(List.of("customers"),
                loaded.getSelectedTableNames().stream().map(String::toLowerCase).toList());

        // The rerun as the wizard would start it from the loaded profile, after the column is fixed.
        try (Connection c = TestDatabases.connect(target); Statement st = c.createStatement()) {
            // Sixty characters fit the 30-character note, so the only cause of the first failure
            // is removed.
            st.execute("ALTER TABLE customers MODIFY note VARCHAR(60)");
        }
        CopyTaskConfig rerunConfig = new CopyTaskConfig();
        rerunConfig.setSourceConfig(loaded.getSourceConfig());
        rerunConfig.setTargetConfig(loaded.getTargetConfig());
        rerunConfig.setCopySchemaStructures(loaded.isCopyStructure());
        rerunConfig.setCopyData(loaded.isCopyData());
        rerunConfig.setConflictMode(loaded.getConflictMode());
        // contains compares exact strings, so this relies on the loaded names having the same case
        // as the extractor's names. The filter leaves customers only.
        rerunConfig.setSelectedTables(all.stream()
                .filter(t -> loaded.getSelectedTableNames().contains(t.getTableName())).toList());
        rerunConfig.setOriginProfile(loaded);
        // The rerun profile becomes the new origin, so any files this run wrote would also go into
        // dir.
        rerunConfig.setOriginProfileFile(rerun);
        CopyPipelineEngine again = new CopyPipelineEngine(rerunConfig, e -> { });
        again.run();
        // The message supplier runs only when the assertion fails.
        assertTrue(again.getFailedObjects().isEmpty(), () -> again.getFailedObjects().toString());
        assertNull(again.getAutoSavedRerunProfileFile());
        try (Connection c = TestDatabases.connect(target); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT note FROM customers")) {
            assertTrue(rs.next());
            // The note must arrive byte for byte, which shows the rerun copied the real data
            // rather than an empty table.
            assertEquals(value, rs.getString(1));
        }
    }
}
