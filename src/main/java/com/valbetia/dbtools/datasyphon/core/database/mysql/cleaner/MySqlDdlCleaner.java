/*
 * Rewrites MySQL DDL text so it can be replayed on another server. cleanDdl removes DEFINER
 * clauses and turns a materialized view into CREATE OR REPLACE VIEW without any WITH [NO] DATA. It
 * then adds a function characteristic through ensureFunctionCharacteristics and hands the result
 * to the inherited cleanWhitespace. adaptSchema and ensureReplaceOrAlter are separate text
 * rewrites. All of them work on strings only and keep no state between calls.
 */
package com.valbetia.dbtools.datasyphon.core.database.mysql.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.BaseDdlCleaner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MySQL specific DDL cleaner operations.
 * Handles DEFINER parameters, materialized view conversions and function characteristics.
 */
public class MySqlDdlCleaner extends BaseDdlCleaner {

    private static final Pattern DEFINER_PATTERN =
            Pattern.compile("(?i)\\bDEFINER\\s*=\\s*(?:`[^`]+`|[^\\s@]+)(?:@(?:`[^`]+`|[^\\s]+))?");

    /**
     * Matches CREATE followed by any mix of ALGORITHM=, DEFINER= and SQL SECURITY options before
     * the VIEW keyword.
     */
    private static final Pattern CREATE_VIEW_PATTERN = Pattern.compile(
            "(?i)\\bCREATE\\s+(?:(?:ALGORITHM\\s*=\\s*\\w+|DEFINER\\s*=\\s*[^\\s]+|SQL\\s+SECURITY\\s+\\w+)\\s+)*VIEW\\b"
    );

    @Override
    public String cleanDdl(String ddl) {
        if (ddl == null || ddl.isBlank()) {
            return ddl;
        }
        // Dropping DEFINER means the replayed object no longer names the source account; the
        // spaces it leaves are tidied by cleanWhitespace at the end.
        String res = DEFINER_PATTERN.matcher(ddl).replaceAll("");

        // Convert materialized views into regular views
        if (isMaterializedView(res)) {
            res = res.replaceAll("(?i)\\bCREATE\\s+MATERIALIZED\\s+VIEW\\b", "CREATE OR REPLACE VIEW");
            // Both WITH DATA and WITH NO DATA are deleted, since a plain MySQL view takes neither
            // clause.
            res = res.replaceAll("(?i)\\bWITH\\s+(?:NO\\s+)?DATA\\b", "");
        }

        // Ensure functions have a DETERMINISTIC/NO SQL/READS SQL DATA characteristic
        res = ensureFunctionCharacteristics(res);

        return cleanWhitespace(res);
    }

    /**
     * Case-insensitive and DOTALL, so the text counts as a function wherever CREATE [OR REPLACE]
     * FUNCTION appears; procedures and other DDL pass through unchanged.
     */
    private static final Pattern CREATE_FUNCTION_PATTERN = Pattern.compile("(?is)\\bCREATE\\s+(?:OR\\s+REPLACE\\s+)?FUNCTION\\b");
    /**
     * Any one of these counts as present; the lookbehind stops the DETERMINISTIC inside NOT
     * DETERMINISTIC from counting.
     */
    private static final Pattern HAS_SAFE_CHARACTERISTIC = Pattern.compile("(?is)(?:(?<!NOT\\s)\\bDETERMINISTIC\\b|\\bNO\\s+SQL\\b|\\bREADS\\s+SQL\\s+DATA\\b)");

    /**
     * Ensures that MySQL functions contain a DETERMINISTIC, NO SQL or READS SQL DATA characteristic.
     */
    public String ensureFunctionCharacteristics(String ddl) {
        if (ddl == null) return null;
        if (!CREATE_FUNCTION_PATTERN.matcher(ddl).find()) {
            return ddl;
        }

        // If it's explicitly NOT DETERMINISTIC, change to DETERMINISTIC
        if (Pattern.compile("(?i)\\bNOT\\s+DETERMINISTIC\\b").matcher(ddl).find()) {
            // Every NOT DETERMINISTIC is rewritten, and the method returns at once, skipping the
            // injection steps below.
            return ddl.replaceAll("(?i)\\bNOT\\s+DETERMINISTIC\\b", "DETERMINISTIC");
        }

        // If it already has a safe characteristic, leave it
        if (HAS_SAFE_CHARACTERISTIC.matcher(ddl).find()) {
            return ddl;
        }

        // If it has no characteristics, we must inject one.
        // We look for BEGIN or RETURN to inject it right before the body.
        Pattern beginPattern = Pattern.compile("(?i)\\bBEGIN\\b");
        if (beginPattern.matcher(ddl).find()) {
            // Only the first BEGIN gets the keyword, e.g. "RETURNS INT BEGIN" becomes "RETURNS INT
            // DETERMINISTIC\nBEGIN".
            return ddl.replaceFirst("(?i)\\bBEGIN\\b", "DETERMINISTIC\nBEGIN");
        }

        Pattern returnPattern = Pattern.compile("(?i)\\bRETURN\\b");
        if (returnPattern.matcher(ddl).find()) {
            // The word boundaries keep RETURNS from matching, so "RETURNS INT RETURN 1" gets
            // DETERMINISTIC just before the body's RETURN.
            return ddl.replaceFirst("(?i)\\bRETURN\\b", "DETERMINISTIC\nRETURN");
        }

        // With neither BEGIN nor RETURN there is no place to insert a characteristic, so the text
        // comes back as it was.
        return ddl;
    }

    @Override
    public String adaptSchema(String ddl, String sourceSchema, String targetSchema) {
        if (ddl == null) {
            return null;
        }
        String res = ddl;

        if (sourceSchema != null && !sourceSchema.isBlank()) {
            String src = sourceSchema.trim();
            // A null or blank target becomes empty, which selects prefix removal below.
            String tgt = targetSchema != null ? targetSchema.trim() : "";

            if (!tgt.isEmpty()) {
                // Normal rename: replace `source_db`. -> `target_db`.
                res = res.replace("`" + src + "`.", "`" + tgt + "`.");
                // The backticked form goes first so that `src`. is consumed whole before the bare
                // pass, which takes src. only as a whole name. E.g. src a, tgt b: `a`.t becomes
                // `b`.t, a.t becomes b.t and ba.t stays.
                res = res.replaceAll("(?<![\\w$])" + Pattern.quote(src) + "\\.", Matcher.quoteReplacement(tgt + "."));
            } else {
                // Remove the schema prefix if target schema is empty
                res = res.replace("`" + src + "`.", "");
                res = res.replaceAll("(?<![\\w$])" + Pattern.quote(src) + "\\.", "");
            }
        }

        return res;
    }

    @Override
    public String ensureReplaceOrAlter(String ddl, String objectType) {
        if (ddl == null || ddl.isBlank()) {
            return ddl;
        }
        // Materialized-view text counts as a view whatever objectType says.
        boolean isView = "VIEW".equalsIgnoreCase(objectType) || isMaterializedView(ddl);
        if (isView && !ddl.toUpperCase().contains("OR REPLACE")) {
            // The OR REPLACE test runs on uppercased text, so any casing counts as already
            // present. Otherwise only the first CREATE gains OR REPLACE.
            return ddl.replaceFirst("(?i)\\bCREATE\\b", "CREATE OR REPLACE");
        }
        return ddl;
    }
}
