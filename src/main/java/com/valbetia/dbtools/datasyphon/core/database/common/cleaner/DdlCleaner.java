/*
 * Static front for the DDL cleaners. Each call picks the cleaner for the database type it is
 * given: MySqlDdlCleaner for MySQL, PostgresDdlCleaner for PostgreSQL, and BaseDdlCleaner for
 * Oracle, SQL Server and an unknown type; the forms without a type use BaseDdlCleaner. The
 * cleaners take an object type where these calls carry none, so the facade reads it from the DDL
 * text. It also holds the Oracle VARCHAR length-semantics rewrite and the SQL Server rule that
 * never emits CREATE OR REPLACE. No method throws; null DDL gives null.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.mysql.cleaner.MySqlDdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.postgres.cleaner.PostgresDdlCleaner;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DdlCleaner {

    private static final BaseDdlCleaner BASE = new BaseDdlCleaner();
    private static final MySqlDdlCleaner MYSQL = new MySqlDdlCleaner();
    private static final PostgresDdlCleaner POSTGRES = new PostgresDdlCleaner();

    /**
     * The object kind of the first CREATE, past the optional words the databases write between
     * CREATE and the kind. Group 1 is the kind.
     */
    private static final Pattern OBJECT_KIND_PATTERN = Pattern.compile(
            "(?is)\\bCREATE\\s+(?:OR\\s+(?:REPLACE|ALTER)\\s+)?"
                    + "(?:(?:EDITIONABLE|NONEDITIONABLE|EDITIONING|NO\\s*FORCE|FORCE|AND\\s+(?:RESOLVE|COMPILE)"
                    + "|ALGORITHM\\s*=\\s*\\w+|DEFINER\\s*=\\s*\\S+|SQL\\s+SECURITY\\s+\\w+|GLOBAL\\s+TEMPORARY"
                    + "|TEMPORARY|TEMP|UNLOGGED|UNIQUE|BITMAP|RECURSIVE|CONSTRAINT)\\s+)*"
                    + "(MATERIALIZED\\s+VIEW|PACKAGE\\s+BODY|TYPE\\s+BODY|JAVA\\s+SOURCE|VIEW|PROCEDURE|PROC|FUNCTION"
                    + "|TRIGGER|PACKAGE|TYPE|TABLE|SEQUENCE|INDEX)\\b");

    private static final Pattern SQL_SERVER_OR_REPLACE_PATTERN =
            Pattern.compile("(?i)\\bCREATE\\s+OR\\s+REPLACE\\s+(VIEW|PROCEDURE|PROC|FUNCTION|TRIGGER)\\b");

    /**
     * VARCHAR2(n), VARCHAR(n) or CHAR(n), with or without a BYTE or CHAR unit. NCHAR and
     * NVARCHAR2 do not match, because the name must not follow a word character.
     */
    private static final Pattern CHAR_LENGTH_PATTERN = Pattern.compile(
            "(?i)(?<![\\w$#\"])(VARCHAR2|VARCHAR|CHAR)\\s*\\(\\s*(\\d+)(?:\\s+(?:BYTE|CHAR))?\\s*\\)");

    private DdlCleaner() {
    }

    /** The generic cleanup, for text whose database type is not known. */
    public static String cleanDdl(String ddl) {
        return BASE.cleanDdl(ddl);
    }

    public static String cleanDdl(String ddl, DatabaseType type) {
        return forType(type).cleanDdl(ddl);
    }

    public static String adaptSchema(String ddl, String sourceSchema, String targetSchema, DatabaseType type) {
        return forType(type).adaptSchema(ddl, sourceSchema, targetSchema);
    }

    /** Applies the generic (Oracle) OR REPLACE rule. */
    public static String ensureCreateOrReplace(String ddl) {
        return BASE.ensureReplaceOrAlter(ddl, detectObjectType(ddl));
    }

    /**
     * Makes the DDL replace an existing object where the target allows it. SQL Server has no
     * CREATE OR REPLACE: an existing one becomes CREATE OR ALTER, and a plain CREATE stays, since
     * the engine drops the object first.
     */
    public static String ensureCreateOrReplace(String ddl, DatabaseType type) {
        if (type == DatabaseType.SQL_SERVER) {
            return ddl == null ? null : SQL_SERVER_OR_REPLACE_PATTERN.matcher(ddl).replaceFirst("CREATE OR ALTER $1");
        }
        return forType(type).ensureReplaceOrAlter(ddl, detectObjectType(ddl));
    }

    /** JDBC cleanup when the target type is not known; the result suits every target. */
    public static String cleanForJdbc(String ddl, String objectType) {
        return BASE.cleanForJdbc(ddl, objectType);
    }

    public static String cleanForJdbc(String ddl, String objectType, DatabaseType type) {
        return forType(type).cleanForJdbc(ddl, objectType);
    }

    public static boolean isMaterializedView(String ddl) {
        return BASE.isMaterializedView(ddl);
    }

    /**
     * Sets the length unit of every VARCHAR2(n), VARCHAR(n) and CHAR(n) to CHAR or BYTE, so
     * VARCHAR2(100 BYTE) becomes VARCHAR2(100 CHAR). NCHAR and NVARCHAR2 are left alone, since
     * Oracle rejects a unit there. Null semantics or AS_IS returns the DDL unchanged.
     */
    public static String applyVarcharSemantics(String ddl, VarcharSemantics semantics) {
        if (ddl == null || semantics == null || semantics == VarcharSemantics.AS_IS) {
            return ddl;
        }
        Matcher m = CHAR_LENGTH_PATTERN.matcher(ddl);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "(" + m.group(2) + " " + semantics.name() + ")"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The kind of object the DDL creates, such as VIEW, PROCEDURE, MATERIALIZED VIEW or PACKAGE
     * BODY, read from its first CREATE; null when there is none.
     */
    static String detectObjectType(String ddl) {
        if (ddl == null) {
            return null;
        }
        Matcher m = OBJECT_KIND_PATTERN.matcher(ddl);
        if (!m.find()) {
            return null;
        }
        String kind = m.group(1).trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        return kind.equals("PROC") ? "PROCEDURE" : kind;
    }

    private static BaseDdlCleaner forType(DatabaseType type) {
        if (type == DatabaseType.MYSQL) {
            return MYSQL;
        }
        if (type == DatabaseType.POSTGRESQL) {
            return POSTGRES;
        }
        return BASE;
    }
}
