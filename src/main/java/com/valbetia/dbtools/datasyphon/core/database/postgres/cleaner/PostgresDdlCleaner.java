/*
 * Rewrites PostgreSQL DDL text so it can be replayed on a target. adaptSchema renames or strips a
 * source schema prefix by text replacement, and ensureReplaceOrAlter turns the first plain
 * CREATE of a function, procedure, view or trigger into CREATE OR REPLACE.
 */
package com.valbetia.dbtools.datasyphon.core.database.postgres.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.BaseDdlCleaner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDdlCleaner extends BaseDdlCleaner {

    // Matches CREATE FUNCTION/PROCEDURE/VIEW/TRIGGER statements that are not already CREATE OR REPLACE.
    private static final Pattern CREATE_OBJECT_PATTERN = Pattern.compile(
            "(?i)\\bCREATE\\s+(?!OR\\s+REPLACE\\b)(FUNCTION|PROCEDURE|VIEW|TRIGGER)\\b"
    );

    @Override
    public String adaptSchema(String ddl, String sourceSchema, String targetSchema) {
        if (ddl == null) return null;
        String res = ddl;
        // A null or blank source schema returns the DDL unchanged. The quoted and bare prefixes
        // are each replaced twice, once as given and once lower-cased, to catch names PostgreSQL
        // folded to lower case. A bare prefix counts only as a whole name, so xhr.emp or t.hr.id
        // are left alone. The target is written as the dialect quotes it: with src HR and tgt
        // Archive, "HR".emp and hr.emp both become "Archive".emp, while tgt archive gives
        // "archive".emp and archive.emp.
        if (sourceSchema != null && !sourceSchema.isBlank()) {
            String src = sourceSchema.trim();
            String tgt = targetSchema != null ? targetSchema.trim() : "";
            String bare = "(?<![\\w$.\"])";
            if (!tgt.isEmpty()) {
                String quotedTgt = tgt.matches("[a-z_][a-z0-9_$]*") ? tgt : "\"" + tgt + "\"";
                res = res.replace("\"" + src + "\".", "\"" + tgt + "\".");
                res = res.replaceAll(bare + Pattern.quote(src + "."), Matcher.quoteReplacement(quotedTgt + "."));
                res = res.replace("\"" + src.toLowerCase() + "\".", "\"" + tgt + "\".");
                res = res.replaceAll(bare + Pattern.quote(src.toLowerCase() + "."), Matcher.quoteReplacement(quotedTgt + "."));
            } else {
                // If no target schema is provided, strip the source schema (e.g., converting "public.users" to "users")
                res = res.replace("\"" + src + "\".", "");
                res = res.replaceAll(bare + Pattern.quote(src + "."), "");
                res = res.replace("\"" + src.toLowerCase() + "\".", "");
                res = res.replaceAll(bare + Pattern.quote(src.toLowerCase() + "."), "");
            }
        }
        return res;
    }

    @Override
    public String ensureReplaceOrAlter(String ddl, String objectType) {
        // Null or blank input is returned as is.
        if (ddl == null || ddl.isBlank()) return ddl;

        // Materialized views are left untouched because PostgreSQL has no
        // "CREATE OR REPLACE MATERIALIZED VIEW" syntax.
        if (isMaterializedView(ddl)) {
            return ddl;
        }

        Matcher m = CREATE_OBJECT_PATTERN.matcher(ddl);
        // Only the first match is rewritten, and $1 keeps the keyword as written, so "create view
        // v" becomes "CREATE OR REPLACE view v".
        return m.replaceFirst("CREATE OR REPLACE $1");
    }
}
