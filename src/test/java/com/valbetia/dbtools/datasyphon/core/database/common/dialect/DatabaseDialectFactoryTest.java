/*
 * Checks that DatabaseDialectFactory gives each database its own dialect, new on every call, and
 * the SQL text the copy pipeline builds through the Oracle and SQL Server dialects, which have no
 * server here: create table, insert, upsert, drop, truncate, index and add-column statements;
 * Oracle DDL lookup and column reading against a stand-in connection that answers queries; and
 * PostgreSQL's quoting of names and its drop and extraction calls on the test server.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.TestDatabases;
import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.metadata.MetadataExtractorFactory;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import org.junit.jupiter.api.Test;

import javax.sql.rowset.serial.SerialClob;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Oracle and SQL Server tests check generated SQL text only, or run against proxy connections.
 * Only postgresDropsAndExtractsOnTheServer needs a real server.
 */
class DatabaseDialectFactoryTest {

    @Test
    void eachTypeGetsItsOwnNewDialect() {
        // Checks each dialect by its simple class name. The loop below then checks that every
        // DatabaseType value, including any not named here, reports its own type back.
        assertEquals("OracleDialect", DatabaseDialectFactory.getDialect(DatabaseType.ORACLE).getClass().getSimpleName());
        assertEquals("MySqlDialect", DatabaseDialectFactory.getDialect(DatabaseType.MYSQL).getClass().getSimpleName());
        assertEquals("PostgresDialect", DatabaseDialectFactory.getDialect(DatabaseType.POSTGRESQL).getClass().getSimpleName());
        assertEquals("SqlServerDialect", DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER).getClass().getSimpleName());
        for (DatabaseType type : DatabaseType.values()) {
            assertEquals(type, DatabaseDialectFactory.getDialect(type).getDatabaseType());
        }
        // OracleDialect caches the database charset, so a shared instance would keep it.
        assertNotSame(DatabaseDialectFactory.getDialect(DatabaseType.ORACLE), DatabaseDialectFactory.getDialect(DatabaseType.ORACLE));
        // An unknown, null type gives null rather than an exception.
        assertNull(DatabaseDialectFactory.getDialect(null));
    }

    @Test
    void oracleStatementsOfTheCopyPipeline() {
        DatabaseDialect oracle = DatabaseDialectFactory.getDialect(DatabaseType.ORACLE);
        // HR.EMP has a NOT NULL key column ID and a nullable NAME column.
        TableMetadata emp = table("NUMBER", Types.NUMERIC, 10, "VARCHAR2", 100);

        // The target schema HR_COPY replaces HR, the scale 0 shows up as NUMBER(10, 0), and the
        // key constraint is named PK_ followed by the table name.
        assertEquals("CREATE TABLE HR_COPY.EMP (\n    ID NUMBER(10, 0) NOT NULL,\n    NAME VARCHAR2(100 CHAR),\n"
                        + "    CONSTRAINT PK_EMP PRIMARY KEY (ID)\n)",
                DdlCleaner.applyVarcharSemantics(oracle.generateCreateTableDdl(emp, "HR_COPY"), VarcharSemantics.CHAR));
        // Parameters are bound in column order as c0 and c1. The key ID is matched in ON, only the
        // non-key NAME is updated, and every column is inserted.
        assertEquals("MERGE INTO HR_COPY.EMP t USING (SELECT ? AS c0, ? AS c1 FROM DUAL) s ON (t.ID = s.c0)"
                        + " WHEN MATCHED THEN UPDATE SET t.NAME = s.c1 WHEN NOT MATCHED THEN INSERT (ID, NAME) VALUES (s.c0, s.c1)",
                oracle.buildUpsertStatement(emp, emp.getColumns(), "HR_COPY"));
        assertEquals("INSERT INTO HR_COPY.EMP (ID, NAME) VALUES (?, ?)", oracle.buildInsertStatement(emp, emp.getColumns(), "HR_COPY"));
        assertEquals("DROP TABLE HR_COPY.EMP CASCADE CONSTRAINTS PURGE", oracle.getDropTableSql("HR_COPY", "EMP"));
        assertEquals("TRUNCATE TABLE HR_COPY.EMP", oracle.getTruncateTableSql("HR_COPY", "EMP"));
        assertEquals("INDEX HR_COPY.EMP_NAME_IX", oracle.generateIndexTargetClause("HR_COPY", "EMP_NAME_IX"));
        // Oracle qualifies the index by schema; the table argument does not appear in the text.
        assertEquals("DROP INDEX HR_COPY.EMP_NAME_IX", oracle.getDropIndexSql("HR_COPY", "EMP_NAME_IX", "EMP"));
        // Oracle wraps the new column in ADD ( ), and the CHAR unit comes out after
        // applyVarcharSemantics.
        assertEquals("ALTER TABLE HR_COPY.EMP ADD (NAME VARCHAR2(100 CHAR))", DdlCleaner.applyVarcharSemantics(
                oracle.generateAddColumnDdl(emp, emp.findColumn("NAME"), "HR_COPY", false), VarcharSemantics.CHAR));
    }

    @Test
    void sqlServerStatementsOfTheCopyPipeline() {
        DatabaseDialect sqlServer = DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER);
        // An nvarchar of 8000 comes out as NVARCHAR(MAX), and setIdentity adds IDENTITY(1,1) to
        // the key.
        TableMetadata emp = table("int", Types.INTEGER, 10, "nvarchar", 8000);
        emp.findColumn("ID").setIdentity(true);

        assertEquals("CREATE TABLE [dbo].[EMP] (\n    [ID] int NOT NULL IDENTITY(1,1),\n    [NAME] NVARCHAR(MAX),\n"
                + "    CONSTRAINT [PK_EMP] PRIMARY KEY ([ID])\n)", sqlServer.generateCreateTableDdl(emp, "dbo"));
        // SQL Server's MERGE takes its row from a VALUES constructor with named columns and ends
        // in a semicolon.
        assertEquals("MERGE INTO [dbo].[EMP] AS t USING (VALUES (?, ?)) AS s (c0, c1) ON (t.[ID] = s.c0)"
                        + " WHEN MATCHED THEN UPDATE SET t.[NAME] = s.c1 WHEN NOT MATCHED THEN INSERT ([ID], [NAME]) VALUES (s.c0, s.c1);",
                sqlServer.buildUpsertStatement(emp, emp.getColumns(), "dbo"));
        assertEquals("DROP TABLE IF EXISTS [dbo].[EMP]", sqlServer.getDropTableSql("dbo", "EMP"));
        // CREATE INDEX takes no schema before the index name on SQL Server.
        assertEquals("INDEX [EMP_NAME_IX]", sqlServer.generateIndexTargetClause("dbo", "EMP_NAME_IX"));
        // Here the table argument is needed, as the index is dropped ON [dbo].[EMP].
        assertEquals("DROP INDEX IF EXISTS [EMP_NAME_IX] ON [dbo].[EMP]", sqlServer.getDropIndexSql("dbo", "EMP_NAME_IX", "EMP"));
        // SQL Server writes ADD without the COLUMN keyword and without parentheses.
        assertEquals("ALTER TABLE [dbo].[EMP] ADD [NAME] NVARCHAR(MAX)", sqlServer.generateAddColumnDdl(emp, emp.findColumn("NAME"), "dbo", true));
    }

    /**
     * qty stays bare. user is quoted as a reserved word, Total is quoted to keep its capital, and
     * embedded double quotes are doubled. The schema Sales and the table Order are quoted as well.
     */
    @Test
    void postgresQuotesNamesItWouldFoldOrReject() {
        DatabaseDialect pg = DatabaseDialectFactory.getDialect(DatabaseType.POSTGRESQL);
        TableMetadata t = new TableMetadata("Sales", "Order");
        for (String name : new String[]{"qty", "user", "Total", "say \"hi\""}) {
            t.getColumns().add(new ColumnMetadata(name, "int4", Types.INTEGER, 10, 0, true, null, null));
        }
        assertEquals("INSERT INTO \"Sales\".\"Order\" (qty, \"user\", \"Total\", \"say \"\"hi\"\"\") VALUES (?, ?, ?, ?)",
                pg.buildInsertStatement(t, t.getColumns(), "Sales"));
    }

    /**
     * On the test PostgreSQL server: a trigger in a schema off the search path is dropped, an
     * aggregate gives the placeholder instead of an error, and with autocommit off a drop that
     * fails is reported and leaves the connection usable.
     */
    @Test
    void postgresDropsAndExtractsOnTheServer() throws SQLException {
        ConnectionConfig cfg = TestDatabases.postgres("dialect_pg");
        // Drops and creates the dialect_pg schema, so every run starts from an empty schema.
        TestDatabases.recreate(cfg);
        DatabaseDialect pg = DatabaseDialectFactory.getDialect(DatabaseType.POSTGRESQL);
        try (Connection conn = TestDatabases.connect(cfg); Statement st = conn.createStatement()) {
            for (String sql : new String[]{
                    "CREATE FUNCTION dialect_pg.trg_fn() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$",
                    "CREATE TABLE dialect_pg.child (id integer)",
                    "CREATE TRIGGER trg_child AFTER INSERT ON dialect_pg.child FOR EACH ROW EXECUTE FUNCTION dialect_pg.trg_fn()",
                    "CREATE TABLE dialect_pg.pt (id integer) PARTITION BY RANGE (id)",
                    "CREATE TABLE dialect_pg.pt1 PARTITION OF dialect_pg.pt FOR VALUES FROM (0) TO (10)",
                    "CREATE TRIGGER trg_pt AFTER INSERT ON dialect_pg.pt FOR EACH ROW EXECUTE FUNCTION dialect_pg.trg_fn()",
                    "CREATE VIEW dialect_pg.v AS SELECT 1 AS x",
                    "CREATE AGGREGATE dialect_pg.agg_sum(integer) (SFUNC = int4pl, STYPE = integer)"}) {
                st.execute(sql);
            }
            pg.dropTriggerIfExists(conn, "dialect_pg", "trg_child", "child");
            // trg_child was the only trigger of that name in the fresh schema, so a count of 0
            // means it was dropped.
            try (ResultSet rs = st.executeQuery("SELECT count(*) FROM pg_trigger WHERE tgname = 'trg_child'")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
            // An aggregate yields this comment text rather than an exception.
            assertEquals("-- DDL not extracted for FUNCTION agg_sum(integer)",
                    pg.extractObjectDdl(conn, "dialect_pg", "agg_sum(integer)", "FUNCTION"));

            // With autocommit off, PostgreSQL refuses further statements in a transaction after a
            // failed one. The inserts after each expected failure, and the commit, succeed only if
            // the dialect leaves the transaction usable.
            conn.setAutoCommit(false);
            // A partition's copy of its parent's trigger cannot be dropped on its own.
            assertThrows(SQLException.class, () -> pg.dropTriggerIfExists(conn, "dialect_pg", "trg_pt", "pt1"));
            st.execute("INSERT INTO dialect_pg.child VALUES (1)");
            // v is a plain view, so it is no materialized view to drop.
            assertThrows(SQLException.class, () -> pg.dropMaterializedViewIfExists(conn, "dialect_pg", "v"));
            st.execute("INSERT INTO dialect_pg.child VALUES (2)");
            conn.commit();
        }
    }

    @Test
    void oracleQuotesReservedWordsAndNamesStartingWithADigit() {
        DatabaseDialect oracle = DatabaseDialectFactory.getDialect(DatabaseType.ORACLE);
        // The table name starts with a digit, and date is a reserved word.
        TableMetadata sales = new TableMetadata("shop", "2024_sales");
        sales.getColumns().add(new ColumnMetadata("id", "NUMBER", Types.NUMERIC, 10, 0, false, null, null));
        sales.getColumns().add(new ColumnMetadata("date", "DATE", Types.TIMESTAMP, 7, 0, true, null, null));
        sales.getPrimaryKeys().add("id");

        // 2024_sales and date are quoted and keep their lower case, id stays bare, and the schema
        // HR_COPY is left unquoted.
        assertEquals("MERGE INTO HR_COPY.\"2024_sales\" t USING (SELECT ? AS c0, ? AS c1 FROM DUAL) s ON (t.id = s.c0)"
                        + " WHEN MATCHED THEN UPDATE SET t.\"date\" = s.c1 WHEN NOT MATCHED THEN INSERT (id, \"date\") VALUES (s.c0, s.c1)",
                oracle.buildUpsertStatement(sales, sales.getColumns(), "HR_COPY"));
    }

    @Test
    void oracleDdlOfAnUnquotedLowerCaseNameIsFoundUnderItsUpperCaseName() throws Exception {
        // GET_DDL raises ORA-31603 for a name it cannot find.
        Connection conn = fakeConnection((sql, params) -> {
            // Only GET_DDL queries matter. Any other query gets no rows, and GET_DDL succeeds only
            // when its third bound value is EMP_V, so the call with emp_v passes only if the
            // dialect looks the name up in upper case.
            if (!sql.contains("GET_DDL")) return List.of();
            if (!"EMP_V".equals(params.get(2))) throw new SQLException("ORA-31603: object not found", "99999", 31603);
            return List.of(Map.of("DDL", "CREATE OR REPLACE VIEW HR.EMP_V AS SELECT ID FROM HR.EMP"));
        });

        String ddl = DatabaseDialectFactory.getDialect(DatabaseType.ORACLE).extractObjectDdl(conn, "hr", "emp_v", "VIEW");
        assertTrue(ddl.startsWith("CREATE OR REPLACE VIEW HR.EMP_V"), ddl);
    }

    @Test
    void oracleColumnsAreReadOnceWhenTheBulkColumnReadFailsPartWay() throws Exception {
        // A null row stands for a read that fails there, such as a query timeout.
        Connection conn = fakeConnection((sql, params) -> {
            // The table list reports EMP with two rows. The bulk column query returns ID and then
            // fails, and the per-table ALL_TAB_COLUMNS query returns both columns.
            if (sql.contains("ALL_TABLES")) return List.of(Map.of("TABLE_NAME", "EMP", "NUM_ROWS", 2));
            if (sql.contains("ALL_TAB_COLS ")) return Arrays.asList(column("ID"), null);
            if (sql.contains("ALL_TAB_COLUMNS")) return List.of(column("ID"), column("NAME"));
            return List.of();
        });
        ConnectionConfig config = new ConnectionConfig();
        config.setSchemaName("hr");

        TableMetadata emp = MetadataExtractorFactory.getExtractor(DatabaseType.ORACLE).extractTables(conn, config, null, null).get(0);
        // Exactly ID and NAME, so the ID read before the bulk query failed is not kept twice.
        assertEquals(List.of("ID", "NAME"), emp.getColumns().stream().map(ColumnMetadata::getName).toList());
    }

    private static Map<String, Object> column(String name) {
        return Map.of("TABLE_NAME", "EMP", "COLUMN_NAME", name, "DATA_TYPE", "VARCHAR2", "DATA_LENGTH", 10, "NULLABLE", "Y");
    }

    /**
     * Returns the rows for one query from its SQL text and bound values. A null element makes the
     * result set fail when next() reaches it.
     */
    interface Answer {
        List<Map<String, Object>> rows(String sql, Map<Integer, Object> params) throws SQLException;
    }

    /** A JDBC connection whose queries are answered from their SQL text and bound values. */
    private static Connection fakeConnection(Answer answer) {
        // createStatement and prepareStatement both give a PreparedStatement proxy with its own
        // map of bound values. executeQuery takes its SQL from its own argument, or else from the
        // prepareStatement call, and every other method returns the default from none.
        return proxy(Connection.class, (m, args) -> switch (m.getName()) {
            case "createStatement", "prepareStatement" -> {
                Map<Integer, Object> params = new HashMap<>();
                yield proxy(PreparedStatement.class, (sm, sargs) -> switch (sm.getName()) {
                    // Only setString and setInt values are recorded, keyed by parameter index. The
                    // put result is dropped, since the setters return void.
                    case "setString", "setInt" -> params.put((Integer) sargs[0], sargs[1]);
                    case "executeQuery" -> resultSet(answer.rows(sargs != null ? (String) sargs[0] : (String) args[0], params));
                    default -> none(sm);
                });
            }
            default -> none(m);
        });
    }

    private static ResultSet resultSet(List<Map<String, Object>> rows) {
        // The cursor sits in a one-element array so that the lambda can move it; it starts before
        // the first row.
        int[] at = {-1};
        return proxy(ResultSet.class, (m, args) -> {
            if (m.getName().equals("next")) {
                // The null check runs right after next() moves onto that row, so the failure is
                // raised before any getter can read it.
                if (++at[0] < rows.size() && rows.get(at[0]) == null) throw new SQLException("ORA-01013: user requested cancel");
                return at[0] < rows.size();
            }
            // Non-getters, and getters without arguments, return type defaults; for example,
            // close() does nothing and wasNull() gives false.
            if (!m.getName().startsWith("get") || args == null) return none(m);
            Map<String, Object> row = rows.get(at[0]);
            // An int argument is a 1-based column index into the row's values in map iteration
            // order, and a String is a column label.
            Object v = args[0] instanceof Integer i ? row.values().toArray()[i - 1] : row.get((String) args[0]);
            return switch (m.getName()) {
                // As in JDBC, getInt and getLong return 0 for a null value rather than null.
                case "getInt" -> v == null ? (Object) 0 : ((Number) v).intValue();
                case "getLong" -> v == null ? (Object) 0L : ((Number) v).longValue();
                // getClob wraps the text in a SerialClob so that the code under test can read it
                // as a CLOB.
                case "getClob" -> v == null ? null : new SerialClob(v.toString().toCharArray());
                default -> v == null ? null : v.toString();
            };
        });
    }

    interface Handler {
        Object handle(Method m, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        // The proxy is defined in the interface's own class loader and implements only that
        // interface.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, args) -> handler.handle(m, args)));
    }

    private static Object none(Method m) {
        Class<?> t = m.getReturnType();
        // A proxy method with a primitive return type cannot return null, which would throw
        // NullPointerException, so boolean, int and long get false, 0 and 0L.
        return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
    }

    private static TableMetadata table(String idType, int idJdbcType, int idSize, String nameType, int nameSize) {
        // The primary key list holds ID, so the upsert and create-table output above treat ID as
        // the key.
        TableMetadata t = new TableMetadata("HR", "EMP");
        t.getColumns().add(new ColumnMetadata("ID", idType, idJdbcType, idSize, 0, false, null, null));
        t.getColumns().add(new ColumnMetadata("NAME", nameType, Types.VARCHAR, nameSize, 0, true, null, null));
        t.getPrimaryKeys().add("ID");
        return t;
    }

    @Test
    void sqlServerRoutineDropStillDropsAFunctionWhenTheProcedureDropFails() throws SQLException {
        List<String> run = new ArrayList<>();
        // Records each executed SQL text. The first one throws as SQL Server does, and every later
        // one returns false.
        Statement stmt = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Statement.class}, (proxy, m, args) -> {
            if (!m.getName().equals("execute")) return null;
            run.add((String) args[0]);
            // SQL Server refuses DROP PROCEDURE on a function of that name.
            if (run.size() == 1) throw new SQLException("Cannot use DROP PROCEDURE with 'dbo.f' because 'dbo.f' is a function.");
            return false;
        });
        // The connection answers only createStatement; every other method returns null.
        Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, m, args) -> m.getName().equals("createStatement") ? stmt : null);
        DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER).dropRoutineIfExists(conn, "dbo", "f");
        // Both drops were attempted in this order, and dropRoutineIfExists returned normally even
        // though the first one failed.
        assertEquals(List.of("DROP PROCEDURE IF EXISTS [dbo].[f]", "DROP FUNCTION IF EXISTS [dbo].[f]"), run);
    }
}
