/*
 * Checks that DatabaseDialectFactory gives each database its own dialect, new on every call, and
 * the SQL text the copy pipeline builds through the Oracle and SQL Server dialects, which have no
 * server here: create table, insert, upsert, drop, truncate, index and add-column statements.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

class DatabaseDialectFactoryTest {

    @Test
    void eachTypeGetsItsOwnNewDialect() {
        assertEquals("OracleDialect", DatabaseDialectFactory.getDialect(DatabaseType.ORACLE).getClass().getSimpleName());
        assertEquals("MySqlDialect", DatabaseDialectFactory.getDialect(DatabaseType.MYSQL).getClass().getSimpleName());
        assertEquals("PostgresDialect", DatabaseDialectFactory.getDialect(DatabaseType.POSTGRESQL).getClass().getSimpleName());
        assertEquals("SqlServerDialect", DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER).getClass().getSimpleName());
        for (DatabaseType type : DatabaseType.values()) {
            assertEquals(type, DatabaseDialectFactory.getDialect(type).getDatabaseType());
        }
        // OracleDialect caches the database charset, so a shared instance would keep it.
        assertNotSame(DatabaseDialectFactory.getDialect(DatabaseType.ORACLE), DatabaseDialectFactory.getDialect(DatabaseType.ORACLE));
        assertNull(DatabaseDialectFactory.getDialect(null));
    }

    @Test
    void oracleStatementsOfTheCopyPipeline() {
        DatabaseDialect oracle = DatabaseDialectFactory.getDialect(DatabaseType.ORACLE);
        TableMetadata emp = table("NUMBER", Types.NUMERIC, 10, "VARCHAR2", 100);

        assertEquals("CREATE TABLE HR_COPY.EMP (\n    ID NUMBER(10, 0) NOT NULL,\n    NAME VARCHAR2(100 CHAR),\n"
                        + "    CONSTRAINT PK_EMP PRIMARY KEY (ID)\n)",
                DdlCleaner.applyVarcharSemantics(oracle.generateCreateTableDdl(emp, "HR_COPY"), VarcharSemantics.CHAR));
        assertEquals("MERGE INTO HR_COPY.EMP t USING (SELECT ? AS c0, ? AS c1 FROM DUAL) s ON (t.ID = s.c0)"
                        + " WHEN MATCHED THEN UPDATE SET t.NAME = s.c1 WHEN NOT MATCHED THEN INSERT (ID, NAME) VALUES (s.c0, s.c1)",
                oracle.buildUpsertStatement(emp, emp.getColumns(), "HR_COPY"));
        assertEquals("INSERT INTO HR_COPY.EMP (ID, NAME) VALUES (?, ?)", oracle.buildInsertStatement(emp, emp.getColumns(), "HR_COPY"));
        assertEquals("DROP TABLE HR_COPY.EMP CASCADE CONSTRAINTS PURGE", oracle.getDropTableSql("HR_COPY", "EMP"));
        assertEquals("TRUNCATE TABLE HR_COPY.EMP", oracle.getTruncateTableSql("HR_COPY", "EMP"));
        assertEquals("INDEX HR_COPY.EMP_NAME_IX", oracle.generateIndexTargetClause("HR_COPY", "EMP_NAME_IX"));
        assertEquals("DROP INDEX HR_COPY.EMP_NAME_IX", oracle.getDropIndexSql("HR_COPY", "EMP_NAME_IX", "EMP"));
        assertEquals("ALTER TABLE HR_COPY.EMP ADD (NAME VARCHAR2(100 CHAR))", DdlCleaner.applyVarcharSemantics(
                oracle.generateAddColumnDdl(emp, emp.findColumn("NAME"), "HR_COPY", false), VarcharSemantics.CHAR));
    }

    @Test
    void sqlServerStatementsOfTheCopyPipeline() {
        DatabaseDialect sqlServer = DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER);
        TableMetadata emp = table("int", Types.INTEGER, 10, "nvarchar", 8000);
        emp.findColumn("ID").setIdentity(true);

        assertEquals("CREATE TABLE [dbo].[EMP] (\n    [ID] int NOT NULL IDENTITY(1,1),\n    [NAME] NVARCHAR(MAX),\n"
                + "    CONSTRAINT [PK_EMP] PRIMARY KEY ([ID])\n)", sqlServer.generateCreateTableDdl(emp, "dbo"));
        assertEquals("MERGE INTO [dbo].[EMP] AS t USING (VALUES (?, ?)) AS s (c0, c1) ON (t.[ID] = s.c0)"
                        + " WHEN MATCHED THEN UPDATE SET t.[NAME] = s.c1 WHEN NOT MATCHED THEN INSERT ([ID], [NAME]) VALUES (s.c0, s.c1);",
                sqlServer.buildUpsertStatement(emp, emp.getColumns(), "dbo"));
        assertEquals("DROP TABLE IF EXISTS [dbo].[EMP]", sqlServer.getDropTableSql("dbo", "EMP"));
        // CREATE INDEX takes no schema before the index name on SQL Server.
        assertEquals("INDEX [EMP_NAME_IX]", sqlServer.generateIndexTargetClause("dbo", "EMP_NAME_IX"));
        assertEquals("DROP INDEX IF EXISTS [EMP_NAME_IX] ON [dbo].[EMP]", sqlServer.getDropIndexSql("dbo", "EMP_NAME_IX", "EMP"));
        assertEquals("ALTER TABLE [dbo].[EMP] ADD [NAME] NVARCHAR(MAX)", sqlServer.generateAddColumnDdl(emp, emp.findColumn("NAME"), "dbo", true));
    }

    private static TableMetadata table(String idType, int idJdbcType, int idSize, String nameType, int nameSize) {
        TableMetadata t = new TableMetadata("HR", "EMP");
        t.getColumns().add(new ColumnMetadata("ID", idType, idJdbcType, idSize, 0, false, null, null));
        t.getColumns().add(new ColumnMetadata("NAME", nameType, Types.VARCHAR, nameSize, 0, true, null, null));
        t.getPrimaryKeys().add("ID");
        return t;
    }

    @Test
    void sqlServerRoutineDropStillDropsAFunctionWhenTheProcedureDropFails() throws SQLException {
        List<String> run = new ArrayList<>();
        Statement stmt = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Statement.class}, (proxy, m, args) -> {
            if (!m.getName().equals("execute")) return null;
            run.add((String) args[0]);
            // SQL Server refuses DROP PROCEDURE on a function of that name.
            if (run.size() == 1) throw new SQLException("Cannot use DROP PROCEDURE with 'dbo.f' because 'dbo.f' is a function.");
            return false;
        });
        Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, m, args) -> m.getName().equals("createStatement") ? stmt : null);
        DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER).dropRoutineIfExists(conn, "dbo", "f");
        assertEquals(List.of("DROP PROCEDURE IF EXISTS [dbo].[f]", "DROP FUNCTION IF EXISTS [dbo].[f]"), run);
    }
}
