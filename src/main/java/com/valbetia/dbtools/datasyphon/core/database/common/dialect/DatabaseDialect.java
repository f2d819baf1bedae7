/*
 * A per-database contract for SQL generation and schema-object management. Implementations supply
 * identifier quoting plus the table, index, truncate, drop and constraint or trigger operations.
 * The default methods build on quoteIdentifier and qualify, or fall back to empty, null or no-op
 * results. The detailed listing defaults wrap the plain name lists in SchemaObject records with a
 * fixed type tag.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public interface DatabaseDialect {

    DatabaseType getDatabaseType();

    String quoteIdentifier(String identifier);

    /**
     * Both parts are trimmed before quoting, and a null or blank schema gives just the quoted
     * name, so (" sales ", "orders") quotes "sales" and "orders" and joins them with a dot.
     */
    default String qualify(String schema, String name) {
        if (schema == null || schema.trim().isEmpty()) {
            return quoteIdentifier(name.trim());
        }
        return quoteIdentifier(schema.trim()) + "." + quoteIdentifier(name.trim());
    }

    String generateCreateTableDdl(TableMetadata table, String targetSchema);

    List<String> generateCreateIndexDdl(TableMetadata table, String targetSchema);

    default List<String> generateCommentDdl(TableMetadata table, String targetSchema) {
        return Collections.emptyList();
    }

    /**
     * Delegates to generateCommentDdl, so batched and unbatched output are the same unless an
     * implementation overrides one of them.
     */
    default List<String> generateBatchedCommentDdl(TableMetadata table, String targetSchema) {
        return generateCommentDdl(table, targetSchema);
    }

    /**
     * False by default, meaning comment DDL is not emitted as combined blocks.
     */
    default boolean usesCombinedCommentBlocks() {
        return false;
    }

    default String generateAddColumnDdl(TableMetadata table, ColumnMetadata col, String targetSchema) {
        // The three-argument form keeps nullability as the column declares it by passing
        // forceNullable as false.
        return generateAddColumnDdl(table, col, targetSchema, false);
    }

    default String generateAddColumnDdl(TableMetadata table, ColumnMetadata col, String targetSchema, boolean forceNullable) {
        // The default returns an empty string, not null. BaseDialect overrides it with an ALTER
        // TABLE ... ADD COLUMN statement.
        return "";
    }

    default String buildUpsertStatement(TableMetadata table, List<ColumnMetadata> insertCols, String targetSchema) {
        // Returns null unless an implementation builds an upsert for the given insert columns.
        return null;
    }

    String getDropIndexSql(String schema, String indexName, String tableName);

    String getTruncateTableSql(String schema, String tableName);

    String getDropTableSql(String schema, String tableName);

    void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException;

    void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException;

    List<String> listViews(Connection conn, String schema) throws SQLException;

    /**
     * Pairs an object name with a type tag such as "VIEW" or "SEQUENCE".
     */
    public record SchemaObject(String name, String type) {}

    default List<SchemaObject> listDetailedViews(Connection conn, String schema) throws SQLException {
        // Stream.toList returns an unmodifiable list, so callers cannot add to the detailed lists.
        return listViews(conn, schema).stream().map(v -> new SchemaObject(v, "VIEW")).toList();
    }

    List<String> listSequences(Connection conn, String schema) throws SQLException;

    default List<SchemaObject> listDetailedSequences(Connection conn, String schema) throws SQLException {
        return listSequences(conn, schema).stream().map(s -> new SchemaObject(s, "SEQUENCE")).toList();
    }

    List<String> listTriggers(Connection conn, String schema) throws SQLException;

    default List<SchemaObject> listDetailedTriggers(Connection conn, String schema) throws SQLException {
        return listTriggers(conn, schema).stream().map(t -> new SchemaObject(t, "TRIGGER")).toList();
    }

    List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException;

    default List<SchemaObject> listDetailedRoutines(Connection conn, String schema) throws SQLException {
        // Procedures and functions both get the single tag "ROUTINE".
        return listProceduresAndFunctions(conn, schema).stream().map(r -> new SchemaObject(r, "ROUTINE")).toList();
    }

    String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException;

    default String extractTriggerFunctionDdl(Connection conn, String schema, String triggerName) throws SQLException {
        return null;
    }

    default void ensureSchemaExists(Connection conn, String schema) throws SQLException {}

    default String generateIndexTargetClause(String targetSchema, String indexName) {
        // The index name is schema-qualified, for example INDEX "s"."idx" with the quoting of the
        // implementation.
        return "INDEX " + qualify(targetSchema, indexName);
    }

    /**
     * The column list and the placeholder list are built in step, so columns a and b in schema s
     * give INSERT INTO s.t (a, b) VALUES (?, ?) with each identifier quoted. An empty column list
     * gives "() VALUES ()".
     */
    default String buildInsertStatement(TableMetadata table, List<ColumnMetadata> insertCols, String targetSchema) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append(qualify(targetSchema, table.getTableName())).append(" (");
        StringBuilder placeholders = new StringBuilder();
        for (int c = 0; c < insertCols.size(); c++) {
            insertSql.append(quoteIdentifier(insertCols.get(c).getName()));
            placeholders.append("?");
            if (c < insertCols.size() - 1) {
                insertSql.append(", ");
                placeholders.append(", ");
            }
        }
        insertSql.append(") VALUES (").append(placeholders).append(")");
        return insertSql.toString();
    }

    /**
     * These drop hooks do nothing by default, so implementations that don't override them leave
     * existing objects in place.
     */
    default void dropRoutineIfExists(Connection conn, String schema, String routineName) throws SQLException {}
    default void dropViewIfExists(Connection conn, String schema, String viewName) throws SQLException {}
    default void dropTriggerIfExists(Connection conn, String schema, String triggerName, String tableName) throws SQLException {}
    default void dropMaterializedViewIfExists(Connection conn, String schema, String viewName) throws SQLException {}

    default String adaptTriggerDdl(Connection conn, String ddl) {
        // Returns the trigger DDL unchanged unless an implementation rewrites it for its database.
        return ddl;
    }
}
