/*
 * Keeps the list of recently saved or opened profiles, newest first, at most 20 entries, in
 * recent_profiles.json inside the application folder ~/.datasyphon, so it survives restarts.
 * Entries are identified by file path: adding a known path moves it to the top with a fresh name,
 * type and date. The file is read on every call (the home folder is looked up each time), and any
 * read or write failure is only logged, so no method throws. Missing profile files are not pruned
 * here; the profile manager warns about them and removes them itself.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecentProfileManager {

    private static final Logger logger = LoggerFactory.getLogger(RecentProfileManager.class);

    private static final String APP_DIR_NAME = ".datasyphon";
    private static final String FILE_NAME = "recent_profiles.json";
    private static final int MAX_ENTRIES = 20;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private RecentProfileManager() {
    }

    /** A copy of the stored entries, newest first. Empty when there is no list or it cannot be read. */
    public static synchronized List<RecentEntry> getRecentProfiles() {
        return read();
    }

    /**
     * Puts the profile at the top of the list with the current time, replacing any entry for the
     * same path, and drops the oldest entries past the cap.
     *
     * @param dbType DatabaseType.name(), or "MULTI" when the profile has no type
     */
    public static synchronized void addRecentProfile(String name, String filePath, String dbType) {
        List<RecentEntry> entries = read();
        entries.removeIf(e -> Objects.equals(e.filePath, filePath));
        entries.add(0, new RecentEntry(name, dbType, filePath, System.currentTimeMillis()));
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
        write(entries);
    }

    /** Removes the entry for this path; an unknown path changes nothing. */
    public static synchronized void removeRecentProfile(String filePath) {
        List<RecentEntry> entries = read();
        if (entries.removeIf(e -> Objects.equals(e.filePath, filePath))) {
            write(entries);
        }
    }

    private static List<RecentEntry> read() {
        File file = getStoreFile();
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        try {
            List<RecentEntry> entries = MAPPER.readValue(file, new TypeReference<List<RecentEntry>>() { });
            List<RecentEntry> result = new ArrayList<>();
            if (entries != null) {
                for (RecentEntry e : entries) {
                    if (e != null && e.filePath != null) {
                        result.add(e);
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            logger.warn("Cannot read the recent profiles list {}: {}", file.getAbsolutePath(), ex.getMessage());
            return new ArrayList<>();
        }
    }

    private static void write(List<RecentEntry> entries) {
        File file = getStoreFile();
        try {
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            MAPPER.writeValue(file, entries);
        } catch (Exception ex) {
            logger.warn("Cannot write the recent profiles list {}: {}", file.getAbsolutePath(), ex.getMessage());
        }
    }

    private static File getStoreFile() {
        return new File(new File(System.getProperty("user.home"), APP_DIR_NAME), FILE_NAME);
    }

    /** One recent profile: its name, database type (or "MULTI"), absolute path and last use. */
    public static class RecentEntry {
        private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        private String name;
        private String dbType;
        private String filePath;
        /** Last save or open, in epoch milliseconds. */
        private long lastUsed;

        private RecentEntry() {
        }

        private RecentEntry(String name, String dbType, String filePath, long lastUsed) {
            this.name = name;
            this.dbType = dbType;
            this.filePath = filePath;
            this.lastUsed = lastUsed;
        }

        public String getName() {
            return name;
        }

        public String getDbType() {
            return dbType;
        }

        public String getFilePath() {
            return filePath;
        }

        /** The last-used time in the local zone, e.g. "2026-03-14 09:05". */
        public String getFormattedDate() {
            return DATE_FMT.format(Instant.ofEpochMilli(lastUsed).atZone(ZoneId.systemDefault()));
        }
    }
}
