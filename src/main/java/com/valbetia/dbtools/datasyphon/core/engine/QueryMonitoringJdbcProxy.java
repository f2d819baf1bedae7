/*
 * Wraps a JDBC connection in dynamic proxies so that each statement execution, batch, metadata
 * lookup and open result set is reported to ConsoleLogger as an active query with a begin and an
 * end. The connection handler hands out statement and metadata proxies that share its set of open
 * query ids. Each statement handler also keeps the ids it started, and result set proxies end
 * their query when closed. A query can therefore be ended by closing its result set, its statement
 * or its connection. isSystemSql sorts SQL text by keyword so catalog and session housekeeping is
 * flagged apart from user work.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QueryMonitoringJdbcProxy {

    /**
     * Metadata calls that are logged as system queries. Matching is by name only, so every
     * overload of a listed method counts; any other DatabaseMetaData method is forwarded without
     * logging.
     */
    private static final Set<String> MONITORED_METADATA_METHODS = Set.of(
            "getTables", "getColumns", "getPrimaryKeys", "getImportedKeys", "getExportedKeys",
            "getIndexInfo", "getSchemas", "getCatalogs", "getProcedures", "getFunctions",
            "getTableTypes", "getDatabaseProductName", "getDatabaseProductVersion",
            "getVersionColumns", "getBestRowIdentifier", "getTypeInfo"
    );

    /**
     * Only static entry points are offered, so no instances are made.
     */
    private QueryMonitoringJdbcProxy() {
    }

    /**
     * Returns null for a null delegate, and the same object if it is already one of these proxies.
     * The role is normalized, and a null or blank label falls back to that role: role " target "
     * with label "  " gives role "TARGET" and label "TARGET".
     */
    public static Connection wrapConnection(Connection delegate, String role, String poolLabel) {
        if (delegate == null) {
            return null;
        }

        // Already wrapped by this class: avoid double monitoring.
        if (Proxy.isProxyClass(delegate.getClass()) && Proxy.getInvocationHandler(delegate) instanceof ConnectionHandler) {
            return delegate;
        }

        String normRole = normalizeRole(role);
        String normLabel = poolLabel == null || poolLabel.isBlank() ? normRole : poolLabel.trim();

        // The proxy implements only Connection, so instanceof checks against driver classes fail
        // on it. unwrap is forwarded to the raw connection, and anything reached that way is not
        // monitored.
        return (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                new ConnectionHandler(delegate, normRole, normLabel)
        );
    }

    /**
     * Returns true when the trimmed, upper-cased text matches a catalog or session marker, after
     * the user-work exclusions are checked first. Null or blank gives false. "MERGE INTO t USING
     * (SELECT 1 FROM DUAL) ..." gives false because the MERGE exclusion runs before the " FROM
     * DUAL" test. " select 1 " trims and upper-cases to "SELECT 1" and gives true.
     */
    public static boolean isSystemSql(String sql) {
        if (sql == null || sql.isBlank()) {
            return false;
        }

        String trimmed = sql.trim();
        String upper = trimmed.toUpperCase(Locale.ROOT);

        // Data and comment writes are user work even if they touch catalog-like names.
        if (upper.startsWith("MERGE INTO") || upper.startsWith("COMMENT ON ")
                || (upper.startsWith("BEGIN") && upper.contains("COMMENT ON "))) {
            return false;
        }

        // These procedure calls usually appear as SYS.SP_ADDEXTENDEDPROPERTY, which the later
        // "SYS." test would otherwise mark as system, so they are excluded here.
        if (upper.contains("SP_ADDEXTENDEDPROPERTY") || upper.contains("SP_UPDATEEXTENDEDPROPERTY")) {
            return false;
        }

        // Most tests are substring matches anywhere in the text, including inside literals or
        // longer identifiers. Only the startsWith tests need the marker at the start, and "SELECT
        // 1" and "SELECT VERSION()" must be the whole statement. "WHERE 1=0" catches probes that
        // fetch only a column layout.
        return upper.contains("ALL_TABLES")
                || upper.contains("ALL_TAB_COLS")
                || upper.contains("ALL_TAB_COMMENTS")
                || upper.contains("ALL_COL_COMMENTS")
                || upper.contains("ALL_CONSTRAINTS")
                || upper.contains("ALL_CONS_COLUMNS")
                || upper.contains("ALL_INDEXES")
                || upper.contains("ALL_IND_COLUMNS")
                || upper.contains("ALL_VIEWS")
                || upper.contains("ALL_MVIEWS")
                || upper.contains("ALL_SEQUENCES")
                || upper.contains("ALL_TRIGGERS")
                || upper.contains("ALL_OBJECTS")
                || upper.contains("ALL_SOURCE")
                || upper.contains("DBMS_METADATA")
                || upper.contains("NLS_DATABASE_PARAMETERS")
                || upper.contains("DISABLE CONSTRAINT")
                || upper.contains("ENABLE CONSTRAINT")
                || upper.contains("ENABLE NOVALIDATE CONSTRAINT")
                || upper.contains("DISABLE ALL TRIGGERS")
                || upper.contains("ENABLE ALL TRIGGERS")
                || upper.startsWith("ALTER SESSION")
                || upper.contains(" FROM DUAL")

                || upper.contains("PG_CATALOG.")
                || upper.contains("PG_CLASS")
                || upper.contains("PG_ATTRIBUTE")
                || upper.contains("PG_NAMESPACE")
                || upper.contains("PG_MATVIEWS")
                || upper.contains("PG_INDEXES")
                || upper.contains("PG_TRIGGER")
                || upper.contains("PG_PROC")
                || upper.contains("PG_TYPE")
                || upper.contains("PG_DEPEND")
                || upper.contains("PG_GET_")
                || upper.startsWith("SET SEARCH_PATH")
                || upper.startsWith("SET SESSION_REPLICATION_ROLE")

                || upper.contains("INFORMATION_SCHEMA.")
                || upper.startsWith("SHOW CREATE")
                || upper.startsWith("SET FOREIGN_KEY_CHECKS")
                || upper.startsWith("SET UNIQUE_CHECKS")
                || upper.startsWith("SET GLOBAL ")

                || upper.contains("SYS.")
                || upper.contains("OBJECT_DEFINITION")
                || upper.contains("SCHEMA_ID(")
                || upper.contains("NOCHECK CONSTRAINT")
                || upper.contains("WITH CHECK CHECK CONSTRAINT")
                || upper.contains("DISABLE TRIGGER")
                || upper.contains("ENABLE TRIGGER")
                || upper.contains("WHERE 1=0")
                || upper.contains("WHERE 1 = 0")
                || upper.equals("SELECT 1")
                || upper.equals("SELECT VERSION()");
    }

    /**
     * Null or blank becomes "SOURCE"; anything else is trimmed and upper-cased, so "target" and "
     * TARGET " both give "TARGET".
     */
    private static String normalizeRole(String role) {
        if (role == null || role.isBlank()) {
            return "SOURCE";
        }
        return role.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * equals and hashCode use the proxy's identity, so two proxies over the same delegate are
     * unequal and the proxy is never equal to its raw delegate. toString shows the delegate, and
     * every other call is forwarded unchanged.
     */
    private static Object handleCommonObjectMethod(Object proxy, Object delegate, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if ("equals".equals(name) && method.getParameterCount() == 1) {
            return proxy == args[0];
        }
        if ("hashCode".equals(name) && method.getParameterCount() == 0) {
            return System.identityHashCode(proxy);
        }
        if ("toString".equals(name) && method.getParameterCount() == 0) {
            return delegate.toString();
        }
        return invokeUnwrapped(delegate, method, args);
    }

    // Rethrows the delegate's own exception instead of the reflection wrapper.
    private static Object invokeUnwrapped(Object delegate, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Throwing the target keeps a driver's SQLException visible as itself. Throwing the
            // InvocationTargetException would make the proxy wrap it in an
            // UndeclaredThrowableException.
            throw e.getTargetException();
        }
    }

    /**
     * stmtQueryIds is null for result sets from metadata calls, which have no owning statement.
     */
    private static ResultSet wrapResultSet(ResultSet rs, long qid, Set<Long> stmtQueryIds, Set<Long> connQueryIds) {
        return (ResultSet) Proxy.newProxyInstance(
                ResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSet.class},
                new ResultSetHandler(rs, qid, stmtQueryIds, connQueryIds)
        );
    }

    /**
     * Per-connection handler. Its id set is shared by reference with every statement, metadata and
     * result set handler created from this connection, so closing the connection can end any query
     * still open on it.
     */
    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection delegate;
        private final String role;
        private final String poolLabel;
        private final Set<Long> connQueryIds = ConcurrentHashMap.newKeySet();

        private ConnectionHandler(Connection delegate, String role, String poolLabel) {
            this.delegate = delegate;
            this.role = role;
            this.poolLabel = poolLabel;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();

            // Ends every query still open on this connection, including those behind unclosed
            // result sets, before closing the delegate. The list is copied so ids can be removed
            // while iterating, and the queries are ended even if the delegate's close then throws.
            if ("close".equals(name) && method.getParameterCount() == 0) {
                for (Long qid : new ArrayList<>(connQueryIds)) {
                    connQueryIds.remove(qid);
                    ConsoleLogger.endActiveQuery(qid);
                }
                return invokeUnwrapped(delegate, method, args);
            }

            // No SQL is known yet, so the template is null and each execute call's SQL argument is
            // logged instead.
            if ("createStatement".equals(name)) {
                Statement stmt = (Statement) invokeUnwrapped(delegate, method, args);
                return wrapStatement(stmt, Statement.class, null);
            }

            // Only the String-first signatures are wrapped; a call that fails this test falls
            // through and its statement is returned unmonitored.
            if ("prepareStatement".equals(name) && args != null && args.length >= 1 && args[0] instanceof String sql) {
                PreparedStatement ps = (PreparedStatement) invokeUnwrapped(delegate, method, args);
                return wrapStatement(ps, PreparedStatement.class, sql);
            }

            if ("prepareCall".equals(name) && args != null && args.length >= 1 && args[0] instanceof String sql) {
                CallableStatement cs = (CallableStatement) invokeUnwrapped(delegate, method, args);
                return wrapStatement(cs, CallableStatement.class, sql);
            }

            // The connection proxy is passed in so metadata getConnection hands back the monitored
            // connection.
            if ("getMetaData".equals(name) && method.getParameterCount() == 0) {
                DatabaseMetaData meta = (DatabaseMetaData) invokeUnwrapped(delegate, method, args);
                return wrapMetaData(meta, (Connection) proxy);
            }

            return handleCommonObjectMethod(proxy, delegate, method, args);
        }

        /**
         * The proxy implements only the requested interface, and its handler gets this
         * connection's role, label and shared id set.
         */
        private <T extends Statement> T wrapStatement(T stmt, Class<T> iface, String templateSql) {
            if (stmt == null) {
                return null;
            }
            return (T) Proxy.newProxyInstance(
                    iface.getClassLoader(),
                    new Class<?>[]{iface},
                    new StatementHandler(stmt, templateSql, role, poolLabel, connQueryIds)
            );
        }

        private DatabaseMetaData wrapMetaData(DatabaseMetaData meta, Connection connProxy) {
            if (meta == null) {
                return null;
            }
            return (DatabaseMetaData) Proxy.newProxyInstance(
                    DatabaseMetaData.class.getClassLoader(),
                    new Class<?>[]{DatabaseMetaData.class},
                    new MetaDataHandler(meta, connProxy, role, poolLabel, connQueryIds)
            );
        }
    }

    /**
     * Per-statement handler. stmtQueryIds holds the queries started here that are still open; each
     * id is also in the connection's set, and each release removes it from both.
     */
    private static final class StatementHandler implements InvocationHandler {
        private final Statement delegate;
        private final String templateSql;
        private final String role;
        private final String poolLabel;
        private final Set<Long> connQueryIds;
        private final Set<Long> stmtQueryIds = ConcurrentHashMap.newKeySet();

        /**
         * stmtBatchSqls records only SQL passed to addBatch(String), while pendingBatchCount
         * counts every addBatch call, including the parameter-set addBatch() of prepared
         * statements.
         */
        private final List<String> stmtBatchSqls = new ArrayList<>();
        private int pendingBatchCount = 0;

        private StatementHandler(
                Statement delegate,
                String templateSql,
                String role,
                String poolLabel,
                Set<Long> connQueryIds
        ) {
            this.delegate = delegate;
            this.templateSql = templateSql;
            this.role = role;
            this.poolLabel = poolLabel;
            this.connQueryIds = connQueryIds;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();

            // Closing the statement ends its queries, including any whose result sets are still
            // open.
            if ("close".equals(name) && method.getParameterCount() == 0) {
                releaseStmtQueries();
                return invokeUnwrapped(delegate, method, args);
            }

            if ("addBatch".equals(name)) {
                if (args != null && args.length == 1 && args[0] instanceof String batchSql) {
                    stmtBatchSqls.add(batchSql);
                }
                pendingBatchCount++;
                return invokeUnwrapped(delegate, method, args);
            }

            // Both batch trackers are reset so the next executeBatch reports only entries added
            // after this point.
            if ("clearBatch".equals(name) && method.getParameterCount() == 0) {
                pendingBatchCount = 0;
                stmtBatchSqls.clear();
                return invokeUnwrapped(delegate, method, args);
            }

            // Tracking starts before the delegate runs, so driver time counts. A non-null result
            // set keeps the query open; a null result ends it as a success, and any exception ends
            // it as failed and is rethrown unchanged.
            if ("executeQuery".equals(name)) {
                String sql = resolveSql(args);
                long qid = trackStart(poolLabel, sql, isSystemSql(sql), false, 0);
                try {
                    ResultSet rs = (ResultSet) invokeUnwrapped(delegate, method, args);
                    if (rs != null) {
                        // The query stays active until the result set is closed.
                        return wrapResultSet(rs, qid, stmtQueryIds, connQueryIds);
                    }
                    releaseQuery(qid, false);
                    return null;
                } catch (Throwable t) {
                    releaseQuery(qid, true);
                    throw t;
                }
            }

            // The query ends in finally, with the failed flag set only when the call threw. Result
            // sets fetched afterwards through getResultSet are forwarded unwrapped and not
            // tracked.
            if ("executeUpdate".equals(name) || "executeLargeUpdate".equals(name) || "execute".equals(name)) {
                String sql = resolveSql(args);
                long qid = trackStart(poolLabel, sql, isSystemSql(sql), false, 0);
                boolean failed = false;
                try {
                    return invokeUnwrapped(delegate, method, args);
                } catch (Throwable t) {
                    failed = true;
                    throw t;
                } finally {
                    releaseQuery(qid, failed);
                }
            }

            // The count and SQL list are taken and reset before executing, so a failed batch
            // carries nothing into the next one. The preview must be built before the list is
            // cleared. A prepared statement with three addBatch() calls logs its template as 3
            // "rows". A plain statement given addBatch("A") and addBatch("B") logs "A;\nB" as 2
            // "stmts".
            if ("executeBatch".equals(name) || "executeLargeBatch".equals(name)) {
                int batchCount = pendingBatchCount;
                pendingBatchCount = 0;
                boolean isStatementBatch = (templateSql == null || templateSql.isBlank()) && !stmtBatchSqls.isEmpty();
                String sql = resolveBatchSqlPreview();
                stmtBatchSqls.clear();

                long qid = trackStart(poolLabel, sql, isSystemSql(sql), true, batchCount, isStatementBatch ? "stmts" : "rows");
                boolean failed = false;
                try {
                    return invokeUnwrapped(delegate, method, args);
                } catch (Throwable t) {
                    failed = true;
                    throw t;
                } finally {
                    releaseQuery(qid, failed);
                }
            }

            return handleCommonObjectMethod(proxy, delegate, method, args);
        }

        /**
         * A String argument, as in Statement.execute(sql), wins. A prepared statement's
         * no-argument execute falls back to the template, and with neither the logged SQL is "".
         */
        private String resolveSql(Object[] args) {
            if (args != null && args.length >= 1 && args[0] instanceof String directSql) {
                return directSql;
            }
            return templateSql != null ? templateSql : "";
        }

        // Joins up to 200 batched statements, capped by preview length.
        private String resolveBatchSqlPreview() {
            // Prepared batches always preview their single template, whatever was batched.
            if (templateSql != null && !templateSql.isBlank()) {
                return templateSql;
            }
            if (stmtBatchSqls.isEmpty()) {
                return "-- Batch execution";
            }
            int limit = Math.min(200, stmtBatchSqls.size());
            int maxPreviewChars = 64000;

            StringBuilder sb = new StringBuilder();
            int included = 0;
            for (int i = 0; i < limit; i++) {
                String next = stmtBatchSqls.get(i);
                // addedLen includes the two-character separator. The first statement is always
                // kept even if it is longer than the cap, so a non-empty list never gives an empty
                // preview. For 250 statements of 400 characters, each later one adds 402. At the
                // 160th, 63916 + 402 exceeds 64000, so 159 are included.
                int addedLen = (i > 0 ? 2 : 0) + (next != null ? next.length() : 0);
                if (i > 0 && sb.length() + addedLen > maxPreviewChars) {
                    break;
                }
                if (i > 0) {
                    sb.append(";\n");
                }
                if (next != null) {
                    sb.append(next);
                }
                included++;
            }
            // The suffix counts every statement left out, whether by the 200 cap or the length
            // cap; in the example above it reads "(+91 more statements)".
            if (stmtBatchSqls.size() > included) {
                sb.append(";\n-- ... (+").append(stmtBatchSqls.size() - included).append(" more statements)");
            }
            return sb.toString();
        }

        /**
         * Non-batch calls pass batch size 0 and the default unit "rows".
         */
        private long trackStart(String context, String sql, boolean systemQuery, boolean isBatch, int batchRows) {
            return trackStart(context, sql, systemQuery, isBatch, batchRows, "rows");
        }

        /**
         * Registering the id in both sets lets either a statement close or a connection close end
         * the query later.
         */
        private long trackStart(String context, String sql, boolean systemQuery, boolean isBatch, int batchRows, String batchUnit) {
            long qid = ConsoleLogger.beginActiveQuery(role, context, sql, systemQuery, isBatch, batchRows, batchUnit);
            stmtQueryIds.add(qid);
            connQueryIds.add(qid);
            return qid;
        }

        /**
         * Used for execution outcomes, passing whether the call failed.
         */
        private void releaseQuery(long qid, boolean failed) {
            stmtQueryIds.remove(qid);
            connQueryIds.remove(qid);
            ConsoleLogger.endActiveQuery(qid, failed);
        }

        /**
         * Ends queries without a failure flag; the copy allows removal while iterating.
         */
        private void releaseStmtQueries() {
            for (Long qid : new ArrayList<>(stmtQueryIds)) {
                stmtQueryIds.remove(qid);
                connQueryIds.remove(qid);
                ConsoleLogger.endActiveQuery(qid);
            }
        }
    }

    /**
     * Metadata handler. It has no per-statement set, so its queries end on result set close or
     * connection close.
     */
    private static final class MetaDataHandler implements InvocationHandler {
        private final DatabaseMetaData delegate;
        private final Connection connProxy;
        private final String role;
        private final String poolLabel;
        private final Set<Long> connQueryIds;

        private MetaDataHandler(
                DatabaseMetaData delegate,
                Connection connProxy,
                String role,
                String poolLabel,
                Set<Long> connQueryIds
        ) {
            this.delegate = delegate;
            this.connProxy = connProxy;
            this.role = role;
            this.poolLabel = poolLabel;
            this.connQueryIds = connQueryIds;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();

            // Hand back the monitored connection rather than the raw one.
            if ("getConnection".equals(name) && method.getParameterCount() == 0) {
                return connProxy;
            }

            // Listed calls are always logged as system queries.
            if (MONITORED_METADATA_METHODS.contains(name)) {
                // For example, getTables(null, "HR", "%", new String[]{"TABLE"}) is logged as
                // getTables(null, 'HR', '%', [TABLE]) under the header line.
                String sqlDesc = "-- JDBC DatabaseMetaData\n" + name + "(" + formatMetaArgs(args) + ")";
                // The context is the pool label followed by a bullet and "JDBC MetaData".
                String context = poolLabel + " \u2022 JDBC MetaData";

                long qid = ConsoleLogger.beginActiveQuery(role, context, sqlDesc, true);
                connQueryIds.add(qid);

                try {
                    Object res = invokeUnwrapped(delegate, method, args);
                    // Calls returning a ResultSet stay open until it is closed; scalar results
                    // such as getDatabaseProductName end at once as a success.
                    if (res instanceof ResultSet rs) {
                        return wrapResultSet(rs, qid, null, connQueryIds);
                    }
                    connQueryIds.remove(qid);
                    ConsoleLogger.endActiveQuery(qid, false);
                    return res;
                } catch (Throwable t) {
                    connQueryIds.remove(qid);
                    ConsoleLogger.endActiveQuery(qid, true);
                    throw t;
                }
            }

            return handleCommonObjectMethod(proxy, delegate, method, args);
        }

        /**
         * Strings are wrapped in single quotes without escaping, and String arrays are joined by
         * commas without quotes. Other values, such as the booleans and ints of getIndexInfo, use
         * their toString.
         */
        private String formatMetaArgs(Object[] args) {
            if (args == null || args.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                Object arg = args[i];
                if (arg == null) {
                    sb.append("null");
                } else if (arg instanceof String s) {
                    sb.append('\'').append(s).append('\'');
                } else if (arg instanceof String[] arr) {
                    sb.append('[').append(String.join(",", arr)).append(']');
                } else {
                    sb.append(arg);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Only close is intercepted. The query is ended in finally, so it ends even when the
     * delegate's close throws.
     */
    private static final class ResultSetHandler implements InvocationHandler {
        private final ResultSet delegate;
        private final long qid;
        private final Set<Long> stmtQueryIds;
        private final Set<Long> connQueryIds;
        /**
         * Guards the end so that repeated close calls on this result set end the query only once.
         */
        private final AtomicBoolean released = new AtomicBoolean(false);

        private ResultSetHandler(ResultSet delegate, long qid, Set<Long> stmtQueryIds, Set<Long> connQueryIds) {
            this.delegate = delegate;
            this.qid = qid;
            this.stmtQueryIds = stmtQueryIds;
            this.connQueryIds = connQueryIds;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                try {
                    return invokeUnwrapped(delegate, method, args);
                } finally {
                    releaseOnce();
                }
            }
            return handleCommonObjectMethod(proxy, delegate, method, args);
        }

        private void releaseOnce() {
            // compareAndSet lets exactly one caller pass, even if two threads close at the same
            // time.
            if (released.compareAndSet(false, true)) {
                if (stmtQueryIds != null) {
                    stmtQueryIds.remove(qid);
                }
                if (connQueryIds != null) {
                    connQueryIds.remove(qid);
                }
                ConsoleLogger.endActiveQuery(qid);
            }
        }
    }
}
