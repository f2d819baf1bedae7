/*
 * Front door for database metadata work. Table extraction, column refresh and DDL calls each fetch
 * a database-specific extractor from MetadataExtractorFactory by the config's database type and
 * forward the same arguments. A null config gives an empty list, a no-op or a placeholder comment
 * instead of a call. Two pure helpers handle exclusion: parsePatterns splits user input into
 * tokens, and isExcluded checks table names against built-in system prefixes and those tokens used
 * as glob wildcards.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

import com.valbetia.dbtools.datasyphon.core.database.common.metadata.MetadataExtractorFactory;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SchemaExtractor {

    /**
     * Passed unchanged to the database-specific extractor. onTableUpdated has an empty default, so
     * implementers may skip it.
     */
    public interface SchemaExtractionListener {
        void onProgress(String phase, int current, int total, String tableName);
        void onTableDiscovered(TableMetadata table);
        default void onTableUpdated(TableMetadata table) {}
    }

    public static List<TableMetadata> extractTables(Connection conn, ConnectionConfig config) throws SQLException {
        // Same as the full overload with an empty exclude string and no listener.
        return extractTables(conn, config, "");
    }

    public static List<TableMetadata> extractTables(Connection conn, ConnectionConfig config, String excludePatternStr) throws SQLException {
        return extractTables(conn, config, excludePatternStr, null);
    }

    public static List<TableMetadata> extractTables(Connection conn, ConnectionConfig config, String excludePatternStr, SchemaExtractionListener listener) throws SQLException {
        // A null config returns a new mutable empty list without touching the connection.
        if (config == null) return new ArrayList<>();
        return MetadataExtractorFactory.getExtractor(config.getDatabaseType())
                .extractTables(conn, config, excludePatternStr, listener);
    }

    /**
     * Dispatches the refresh operation to the appropriate database-specific extractor.
     */
    public static void refreshTableColumnsAndMetadata(Connection conn, ConnectionConfig config, TableMetadata table) throws SQLException {
        if (config == null || table == null) return;
        MetadataExtractorFactory.getExtractor(config.getDatabaseType())
                .refreshTableColumnsAndMetadata(conn, config, table);
    }

    /**
     * Dispatches the DDL extraction to the appropriate database-specific generator.
     */
    public static String extractTableDdl(Connection conn, ConnectionConfig config, TableMetadata t) throws SQLException {
        // Missing input yields SQL comment text rather than an exception, so callers can show the
        // result directly.
        if (config == null || t == null) return "-- No table metadata provided";
        return MetadataExtractorFactory.getExtractor(config.getDatabaseType())
                .extractTableDdl(conn, config, t);
    }

    /**
     * Parses a comma, semicolon, or space separated string into a list of trimmed patterns.
     */
    public static List<String> parsePatterns(String patternStr) {
        List<String> list = new ArrayList<>();
        if (patternStr == null || patternStr.trim().isEmpty()) return list;
        // Runs of commas, semicolons and whitespace count as one separator. Example: "TMP_*, LOG?;
        // AUDIT" gives TMP_*, LOG? and AUDIT. A leading separator produces an empty first token,
        // which the loop skips.
        String[] parts = patternStr.split("[,;\\s]+");
        for (String p : parts) {
            if (!p.trim().isEmpty()) {
                list.add(p.trim());
            }
        }
        return list;
    }


    /**
     * Checks if a table name should be excluded based on internal rules or provided patterns.
     */
    public static boolean isExcluded(String tableName, List<String> patterns) {
        // A null name is treated as excluded, so callers drop it.
        if (tableName == null) return true;
        String tn = tableName.toUpperCase();

        // 1. Internal exclusions
        if (tn.startsWith("BIN$")) return true; // Oracle
        if (tn.startsWith("SYS_")) return true; // Oracle internal
        // Any name that starts with SYS and contains a dollar sign.
        if (tn.startsWith("SYS") && tn.contains("$")) return true;

        // 2. Custom regex/glob-like exclusions
        if (patterns != null && !patterns.isEmpty()) {
            for (String pattern : patterns) {
                if (pattern == null || pattern.trim().isEmpty()) continue;
                String p = pattern.trim().toUpperCase();
                // Convert glob-like wildcards (*, ?) to regex equivalents; every other character
                // matches itself
                String regex = Pattern.quote(p).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
                if (tn.matches(regex)) return true;
            }
        }

        return false;
    }

}
