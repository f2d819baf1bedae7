/*
 * Checks the DDL rewrites the copy pipeline runs for each target type through DdlCleaner: the
 * Oracle and SQL Server rules of the base cleaner, the MySQL and PostgreSQL cleaners reached
 * through the object type the facade reads from the text, the VARCHAR semantics rewrite, and the
 * generic cleanup used for display.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.cleaner;

import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import org.junit.jupiter.api.Test;

import static com.valbetia.dbtools.datasyphon.core.model.DatabaseType.MYSQL;
import static com.valbetia.dbtools.datasyphon.core.model.DatabaseType.ORACLE;
import static com.valbetia.dbtools.datasyphon.core.model.DatabaseType.POSTGRESQL;
import static com.valbetia.dbtools.datasyphon.core.model.DatabaseType.SQL_SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test calls DdlCleaner's static methods, or a dialect's DDL builder, on literal text, so
 * none needs a database connection. Each expected string is the exact output, whitespace included.
 */
class DdlCleanerTest {

    /** DBMS_METADATA table text as it comes when the session transforms could not be set. */
    private static final String ORACLE_TABLE = """
              CREATE TABLE "HR"."EMP"\s
               (\t"ID" NUMBER(10,0) NOT NULL ENABLE,\s
            \t"NAME" VARCHAR2(100 BYTE) DEFAULT 'a  b',\s
            \t"CODE" CHAR(3),\s
            \t"TITLE" NVARCHAR2(50),\s
            \t CONSTRAINT "EMP_PK" PRIMARY KEY ("ID")
              USING INDEX PCTFREE 10 INITRANS 2 MAXTRANS 255 COMPUTE STATISTICS\s
              STORAGE(INITIAL 65536 NEXT 1048576 MINEXTENTS 1 MAXEXTENTS 2147483645
              BUFFER_POOL DEFAULT FLASH_CACHE DEFAULT CELL_FLASH_CACHE DEFAULT)
              TABLESPACE "USERS"  ENABLE
               ) SEGMENT CREATION IMMEDIATE\s
              PCTFREE 10 PCTUSED 40 INITRANS 1 MAXTRANS 255\s
             NOCOMPRESS LOGGING
              STORAGE(INITIAL 65536 NEXT 1048576 MINEXTENTS 1 MAXEXTENTS 2147483645)
              TABLESPACE "USERS"\s""";

    /**
     * Traces the Oracle table text through all four steps. HR becomes HR_COPY even though the
     * names are passed in lower case. The segment, PCTFREE, STORAGE and TABLESPACE clauses go,
     * while USING INDEX COMPUTE STATISTICS and both ENABLE keywords stay. The empty line left
     * where the index storage stood shows that lines emptied by a removal are not joined back up.
     */
    @Test
    void oracleTableIsAdaptedCleanedAndGivenCharSemantics() {
        // The order OracleCopyEngine.executeCreateTable applies them in.
        String ddl = DdlCleaner.cleanDdl(DdlCleaner.adaptSchema(ORACLE_TABLE, "hr", "hr_copy", ORACLE), ORACLE);
        // Runs on the already renamed and cleaned text. VARCHAR2(100 BYTE) becomes 100 CHAR,
        // CHAR(3) gains CHAR, and NVARCHAR2(50) is left as it is.
        ddl = DdlCleaner.applyVarcharSemantics(ddl, VarcharSemantics.CHAR);
        // The final text ends at the closing parenthesis, with none of the segment attributes or
        // trailing spaces, and the default literal 'a  b' keeps both its spaces.
        assertEquals("""
                CREATE TABLE "HR_COPY"."EMP"
                   ( "ID" NUMBER(10,0) NOT NULL ENABLE,
                \t"NAME" VARCHAR2(100 CHAR) DEFAULT 'a  b',
                \t"CODE" CHAR(3 CHAR),
                \t"TITLE" NVARCHAR2(50),
                \t CONSTRAINT "EMP_PK" PRIMARY KEY ("ID")
                  USING INDEX COMPUTE STATISTICS

                    ENABLE
                   )""", DdlCleaner.cleanForJdbc(ddl, "TABLE", ORACLE));
    }

    /**
     * ensureCreateOrReplace adds OR REPLACE only to code objects. cleanForJdbc strips the trailing
     * slash and semicolon terminators of the extracted text.
     */
    @Test
    void oracleObjectsGetOrReplaceAndJdbcReadyText() {
        // A package spec and body in one text: each CREATE gets OR REPLACE, placed directly after
        // CREATE so that EDITIONABLE follows it. The slash line between the two statements stays.
        assertEquals("CREATE OR REPLACE EDITIONABLE PACKAGE \"HR\".\"P\" AS\n  PROCEDURE x;\nEND P;\n/\n"
                        + "CREATE OR REPLACE PACKAGE BODY \"HR\".\"P\" AS\n  PROCEDURE x IS BEGIN NULL; END;\nEND P;",
                DdlCleaner.ensureCreateOrReplace("CREATE EDITIONABLE PACKAGE \"HR\".\"P\" AS\n  PROCEDURE x;\nEND P;\n/\n"
                        + "CREATE PACKAGE BODY \"HR\".\"P\" AS\n  PROCEDURE x IS BEGIN NULL; END;\nEND P;", ORACLE));
        // The one-argument overload, with no database type, still rewrites CREATE AND RESOLVE JAVA
        // SOURCE.
        assertEquals("CREATE OR REPLACE AND RESOLVE JAVA SOURCE NAMED \"J\" AS class J {}",
                DdlCleaner.ensureCreateOrReplace("CREATE AND RESOLVE JAVA SOURCE NAMED \"J\" AS class J {}"));
        // These must come back unchanged: text that already has OR REPLACE, plus tables,
        // sequences, indexes and materialized views, which get no OR REPLACE.
        for (String unchanged : new String[]{
                "CREATE OR REPLACE FORCE VIEW \"HR\".\"V\" AS SELECT 1 FROM DUAL",
                "CREATE MATERIALIZED VIEW \"HR\".\"MV\" AS SELECT 1 FROM DUAL",
                "CREATE TABLE \"HR\".\"T\" (\"ID\" NUMBER)",
                "CREATE SEQUENCE \"HR\".\"S\" START WITH 1",
                "CREATE INDEX \"HR\".\"I\" ON \"HR\".\"T\" (\"ID\")"}) {
            assertEquals(unchanged, DdlCleaner.ensureCreateOrReplace(unchanged, ORACLE));
        }

        // A trigger keeps its END; and loses the terminator line and the appended ALTER TRIGGER.
        assertEquals("CREATE OR REPLACE EDITIONABLE TRIGGER \"HR\".\"TRG\" BEFORE INSERT ON \"HR\".\"EMP\" FOR EACH ROW\n"
                        + "BEGIN\n  :NEW.ID := 1;\nEND;",
                DdlCleaner.cleanForJdbc("CREATE OR REPLACE EDITIONABLE TRIGGER \"HR\".\"TRG\" BEFORE INSERT ON \"HR\".\"EMP\" FOR EACH ROW\n"
                        + "BEGIN\n  :NEW.ID := 1;\nEND;\n/\nALTER TRIGGER \"HR\".\"TRG\" DISABLE", "TRIGGER", ORACLE));
        // Only the final slash line goes; the semicolon after END belongs to the PL/SQL block and
        // stays.
        assertEquals("CREATE OR REPLACE PROCEDURE p IS\nBEGIN\n  NULL;\nEND;",
                DdlCleaner.cleanForJdbc("CREATE OR REPLACE PROCEDURE p IS\nBEGIN\n  NULL;\nEND;\n/", "ROUTINE", ORACLE));
        // Sequences are cleaned without a type; Oracle refuses the trailing semicolon.
        assertEquals("CREATE SEQUENCE \"HR\".\"S\" START WITH 21 NOCYCLE",
                DdlCleaner.cleanForJdbc("CREATE SEQUENCE \"HR\".\"S\" START WITH 21 NOCYCLE ;", "SEQUENCE"));
        // A view loses its trailing semicolon as well as the slash and line breaks after it,
        // unlike the PL/SQL bodies above.
        assertEquals("CREATE OR REPLACE VIEW \"HR\".\"V\" AS SELECT 1 FROM DUAL",
                DdlCleaner.cleanForJdbc("CREATE OR REPLACE VIEW \"HR\".\"V\" AS SELECT 1 FROM DUAL;\n/\n", "VIEW", ORACLE));
    }

    /**
     * SQL Server gets CREATE OR ALTER instead of OR REPLACE. A plain CREATE stays as it is, and an
     * OR REPLACE already in the text becomes OR ALTER.
     */
    @Test
    void sqlServerNeverGetsCreateOrReplace() {
        assertEquals("CREATE VIEW [dbo].[v] AS SELECT 1", DdlCleaner.ensureCreateOrReplace("CREATE VIEW [dbo].[v] AS SELECT 1", SQL_SERVER));
        assertEquals("CREATE OR ALTER PROCEDURE [dbo].[p] AS SELECT 1",
                DdlCleaner.ensureCreateOrReplace("CREATE OR REPLACE PROCEDURE [dbo].[p] AS SELECT 1", SQL_SERVER));
        // The GO batch separator line and the line break after it are removed, while END; keeps
        // its semicolon.
        assertEquals("CREATE PROCEDURE dbo.p AS\nBEGIN\n  SELECT 1;\nEND;",
                DdlCleaner.cleanForJdbc("CREATE PROCEDURE dbo.p AS\nBEGIN\n  SELECT 1;\nEND;\nGO\n", "ROUTINE", SQL_SERVER));
        // Schema prefixes match whatever their case, so [Sales].[t] is renamed too, and both the
        // bare and the bracketed forms are handled. presales.x is left because sales is only part
        // of that name.
        assertEquals("CREATE VIEW [archive].[v] AS SELECT * FROM [archive].[t] JOIN archive.u ON 1=1 JOIN presales.x",
                DdlCleaner.adaptSchema("CREATE VIEW [sales].[v] AS SELECT * FROM [Sales].[t] JOIN sales.u ON 1=1 JOIN presales.x",
                        "sales", "archive", SQL_SERVER));
        // An empty target schema removes each prefix together with its dot, leaving [v] and t
        // unqualified.
        assertEquals("CREATE VIEW [v] AS SELECT * FROM t", DdlCleaner.adaptSchema("CREATE VIEW [sales].[v] AS SELECT * FROM sales.t", "sales", "", SQL_SERVER));
    }

    /**
     * BYTE rewrites every VARCHAR2, CHAR and lower-case varchar length to BYTE: it replaces an
     * existing CHAR unit, keeps an existing BYTE and adds BYTE where there is no unit. NVARCHAR2
     * and NCHAR are skipped.
     */
    @Test
    void varcharSemanticsRewriteLeavesNationalTypesAlone() {
        String ddl = "CREATE TABLE T (A VARCHAR2(10), B VARCHAR2(20 CHAR), C CHAR(1 BYTE), D NVARCHAR2(5), E NCHAR(2), F varchar(7))";
        assertEquals("CREATE TABLE T (A VARCHAR2(10 BYTE), B VARCHAR2(20 BYTE), C CHAR(1 BYTE), D NVARCHAR2(5), E NCHAR(2), F varchar(7 BYTE))",
                DdlCleaner.applyVarcharSemantics(ddl, VarcharSemantics.BYTE));
        // AS_IS and a null semantics both return the text unchanged, and null text stays null.
        assertEquals(ddl, DdlCleaner.applyVarcharSemantics(ddl, VarcharSemantics.AS_IS));
        assertEquals(ddl, DdlCleaner.applyVarcharSemantics(ddl, null));
        assertNull(DdlCleaner.applyVarcharSemantics(null, VarcharSemantics.CHAR));
    }

    /**
     * The MySQL view goes through the same adapt-then-clean chain. The DEFINER clause disappears,
     * OR REPLACE goes straight after CREATE ahead of ALGORITHM, and every src qualifier, in the
     * view name and in the select, becomes tgt.
     */
    @Test
    void mysqlViewsGetOrReplaceFromTheTextAndScriptsLoseDelimiters() {
        String view = "CREATE ALGORITHM=UNDEFINED DEFINER=`root`@`%` SQL SECURITY DEFINER VIEW `src`.`v` AS select `src`.`t`.`id` AS `id` from `src`.`t`";
        String cleaned = DdlCleaner.cleanDdl(DdlCleaner.adaptSchema(view, "src", "tgt", MYSQL), MYSQL);
        assertEquals("CREATE OR REPLACE ALGORITHM=UNDEFINED SQL SECURITY DEFINER VIEW `tgt`.`v` AS select `tgt`.`t`.`id` AS `id` from `tgt`.`t`",
                DdlCleaner.ensureCreateOrReplace(cleaned, MYSQL));
        // MySQL has no OR REPLACE for routines; the engine drops them first.
        assertEquals("CREATE PROCEDURE p() BEGIN SELECT 1; END", DdlCleaner.ensureCreateOrReplace("CREATE PROCEDURE p() BEGIN SELECT 1; END", MYSQL));
        // Both DELIMITER lines and the $$ after END are removed, while the semicolons inside the
        // body stay.
        assertEquals("CREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND",
                DdlCleaner.cleanForJdbc("DELIMITER $$\nCREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND$$\nDELIMITER ;", "ROUTINE", MYSQL));
    }

    /**
     * A PostgreSQL function gains OR REPLACE and keeps its body and final semicolon untouched.
     */
    @Test
    void postgresRoutinesGetOrReplaceWhileMaterializedViewsKeepTheirIndexes() {
        assertEquals("CREATE OR REPLACE FUNCTION s.f() RETURNS int LANGUAGE sql AS $$ SELECT 1 $$;",
                DdlCleaner.ensureCreateOrReplace("CREATE FUNCTION s.f() RETURNS int LANGUAGE sql AS $$ SELECT 1 $$;", POSTGRESQL));
        // The index statement comes in the same text as the materialized view it belongs to.
        String mview = "CREATE MATERIALIZED VIEW IF NOT EXISTS s.mv AS\n SELECT 1 AS x;\nCREATE INDEX mv_x ON s.mv USING btree (x);";
        assertTrue(DdlCleaner.isMaterializedView(mview));
        // ensureCreateOrReplace leaves the materialized view text, IF NOT EXISTS included, exactly
        // as it was.
        assertEquals(mview, DdlCleaner.ensureCreateOrReplace(mview, POSTGRESQL));
        // cleanForJdbc removes only the last semicolon, so the inner one still separates the two
        // statements.
        assertEquals("CREATE MATERIALIZED VIEW IF NOT EXISTS s.mv AS\n SELECT 1 AS x;\nCREATE INDEX mv_x ON s.mv USING btree (x)",
                DdlCleaner.cleanForJdbc(mview, "MATERIALIZED_VIEW", POSTGRESQL));
        // A plain CREATE VIEW is not taken for a materialized view.
        assertFalse(DdlCleaner.isMaterializedView("CREATE VIEW s.v AS SELECT 1"));
    }

    @Test
    void genericCleanupKeepsSeparatorsLiteralsAndColumnNames() {
        String ddl = "  CREATE TABLE logging (\n  compress int,   note varchar(10) DEFAULT 'x   y'   \n)  -- it's   kept\n\n\n\n/\nCREATE TABLE b (x int)  ";
        // Runs of spaces collapse to one and trailing spaces go, but not inside the quoted default
        // 'x   y'. The apostrophe in the -- comment opens no literal, so the spaces after it still
        // collapse. Three empty lines shrink to one, the slash separator stays, and the compress
        // column and logging table keep their names.
        assertEquals("CREATE TABLE logging (\n  compress int, note varchar(10) DEFAULT 'x   y'\n) -- it's kept\n\n/\nCREATE TABLE b (x int)",
                DdlCleaner.cleanDdl(ddl));
        // Null gives null; a blank string is returned as is rather than trimmed to empty.
        assertNull(DdlCleaner.cleanDdl(null, DatabaseType.ORACLE));
        assertEquals(" ", DdlCleaner.cleanDdl(" "));
    }

    /**
     * Renames only prefixes whose whole name is hr, bare or quoted, so myhr.x stays. The new name
     * old_hr ends in hr, yet it is not renamed a second time. An empty target removes each prefix,
     * quoted ones included.
     */
    @Test
    void postgresSchemaRenameTouchesOnlyWholeSchemaPrefixesOnce() {
        String ddl = "CREATE VIEW hr.v AS SELECT e.id FROM hr.emp e JOIN \"hr\".dept d ON d.id = e.dept JOIN myhr.x ON true";
        assertEquals("CREATE VIEW old_hr.v AS SELECT e.id FROM old_hr.emp e JOIN \"old_hr\".dept d ON d.id = e.dept JOIN myhr.x ON true",
                DdlCleaner.adaptSchema(ddl, "hr", "old_hr", POSTGRESQL));
        assertEquals("CREATE VIEW v AS SELECT e.id FROM emp e JOIN dept d ON d.id = e.dept JOIN myhr.x ON true",
                DdlCleaner.adaptSchema(ddl, "hr", "", POSTGRESQL));
        // A target the dialect quotes keeps its case in the bare prefixes too.
        assertEquals("CREATE FUNCTION \"Archive\".f() RETURNS int LANGUAGE sql AS $$ SELECT n FROM \"Archive\".t $$",
                DdlCleaner.adaptSchema("CREATE FUNCTION hr.f() RETURNS int LANGUAGE sql AS $$ SELECT n FROM \"hr\".t $$", "hr", "Archive", POSTGRESQL));
    }

    @Test
    void mysqlSchemaRenameLeavesLongerNamesEndingInTheSchemaAlone() {
        String view = "CREATE VIEW `src`.`v` AS select * from src.t join presrc.u join my_src.w";
        // Both the backquoted and the bare src prefix are renamed, while presrc and my_src, which
        // end in src, keep their names.
        assertEquals("CREATE VIEW `tgt`.`v` AS select * from tgt.t join presrc.u join my_src.w",
                DdlCleaner.adaptSchema(view, "src", "tgt", MYSQL));
        // With an empty target the prefixes are removed with their dots and the rest of the text
        // is unchanged.
        assertEquals("CREATE VIEW `v` AS select * from t join presrc.u join my_src.w", DdlCleaner.adaptSchema(view, "src", "", MYSQL));
    }

    /** A virtual column whose definition already starts with AS keeps a single AS on each target. */
    @Test
    void virtualColumnWithLeadingAsGetsOneAs() {
        // Calls each dialect's add-column builder directly. The seventh ColumnMetadata argument
        // holds the column definition, which already starts with AS.
        var table = new com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata("shop", "orders");
        var col = new com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata("total", "INT", java.sql.Types.INTEGER, 10, 0, true, "AS (price * qty)", null);
        // MySQL puts the definition right after the type, keeping its leading AS and adding no
        // second one.
        assertEquals("ALTER TABLE `shop`.`orders` ADD COLUMN `total` INT AS (price * qty)",
                com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory.getDialect(MYSQL)
                        .generateAddColumnDdl(table, col, "shop", false));
        // PostgreSQL wraps the expression as GENERATED ALWAYS AS (...) STORED, dropping the
        // leading AS rather than doubling it.
        assertTrue(com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory.getDialect(POSTGRESQL)
                .generateAddColumnDdl(table, col, "shop", false).endsWith("total INT GENERATED ALWAYS AS (price * qty) STORED"));
        var noSpace = new com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata("total", "INT", java.sql.Types.INTEGER, 10, 0, true, "AS(price * qty)", null);
        // With no space after AS, SQL Server still yields a single AS, and the type INT does not
        // appear between the bracketed name and AS.
        assertTrue(com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory.getDialect(SQL_SERVER)
                .generateAddColumnDdl(table, noSpace, "dbo", false).endsWith("[total] AS(price * qty)"));
    }
}
