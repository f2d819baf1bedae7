/*
 * The recent profiles list: newest first, one entry per path, removal by path, the cap, and that
 * it is kept in a file under the home folder and survives an unreadable file without throwing.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecentProfileManagerTest {

    @TempDir
    Path home;

    private String savedHome;

    @BeforeEach
    void pointHomeAtTemp() {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    /**
     * The list is fetched again on every call, so each assertion sees the manager's current state.
     */
    private static List<String> paths() {
        return RecentProfileManager.getRecentProfiles().stream().map(RecentProfileManager.RecentEntry::getFilePath).toList();
    }

    @Test
    void newestFirstOneEntryPerPathAndRemovalByPath() {
        RecentProfileManager.addRecentProfile("A", "/p/a.syphon", "ORACLE");
        RecentProfileManager.addRecentProfile("B", "/p/b.syphon", "MULTI");
        RecentProfileManager.addRecentProfile("C", "/p/c.syphon", "MYSQL");
        // The newest entry comes first.
        assertEquals(List.of("/p/c.syphon", "/p/b.syphon", "/p/a.syphon"), paths());

        // Re-adding a known path moves it to the top and replaces its name and type. The list
        // still has three entries.
        RecentProfileManager.addRecentProfile("A renamed", "/p/a.syphon", "SQL_SERVER");
        assertEquals(List.of("/p/a.syphon", "/p/c.syphon", "/p/b.syphon"), paths());
        RecentProfileManager.RecentEntry top = RecentProfileManager.getRecentProfiles().get(0);
        assertEquals("A renamed", top.getName());
        assertEquals("SQL_SERVER", top.getDbType());
        // The date has the form yyyy-MM-dd HH:mm.
        assertTrue(top.getFormattedDate().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"), top.getFormattedDate());

        RecentProfileManager.removeRecentProfile("/p/c.syphon");
        // Removing an unknown path changes nothing and does not throw.
        RecentProfileManager.removeRecentProfile("/p/unknown.syphon");
        assertEquals(List.of("/p/a.syphon", "/p/b.syphon"), paths());

        // the returned list is a copy
        RecentProfileManager.getRecentProfiles().clear();
        assertEquals(2, paths().size());
    }

    @Test
    void keptInAFileCappedAndNeverThrows() throws Exception {
        // Twenty-two adds against a cap of 20 drop the two oldest, 1 and 2, so the last entry is
        // path 3.
        for (int i = 1; i <= 22; i++) {
            RecentProfileManager.addRecentProfile("P" + i, "/p/" + i + ".syphon", "POSTGRESQL");
        }
        Path store = home.resolve(".datasyphon/recent_profiles.json");
        // The newest path has been written to the store file.
        assertTrue(Files.readString(store).contains("/p/22.syphon"));
        List<String> paths = paths();
        assertEquals(20, paths.size());
        assertEquals("/p/22.syphon", paths.get(0));
        assertEquals("/p/3.syphon", paths.get(19));

        // another home folder has its own (empty) list; back home the list is read again
        System.setProperty("user.home", home.resolve("elsewhere").toString());
        // The list is read from the current home on each call, so a home with no store gives an
        // empty list.
        assertEquals(List.of(), paths());
        System.setProperty("user.home", home.toString());
        assertEquals("/p/22.syphon", paths().get(0));

        // An unreadable store gives an empty list instead of an exception.
        Files.writeString(store, "{ not json");
        assertEquals(List.of(), paths());
        // A null name is accepted. The new add replaces the unreadable contents, so the list holds
        // only this entry.
        RecentProfileManager.addRecentProfile(null, "/p/new.syphon", "MULTI");
        assertEquals(List.of("/p/new.syphon"), paths());
    }
}
