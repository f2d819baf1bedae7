package com.valbetia.dbtools.datasyphon.core.database.common.metadata;

import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface defining vendor-specific database schema metadata extractions.
 * <p>
 * Standardizes the extraction of table structure (tables, columns,
 * keys, indexes) and explicit table DDL.
 */
public interface MetadataExtractor {

    /**
     * Extracts a collection of tables, structure, indexes, and keys from the schema.
     *
     * @param conn             source database connection
     * @param config           connection configuration
     * @param excludePatternStr patterns to exclude tables matching names
     * @param listener         monitor/callback handler for discovery events
     * @return a list of parsed table catalog metadata snapshots
     * @throws SQLException on database query or connection drops
     */
    List<TableMetadata> extractTables(Connection conn, ConnectionConfig config,
                                      String excludePatternStr,
                                      SchemaExtractor.SchemaExtractionListener listener) throws SQLException;

    /**
     * Reconciles and populates physical fields (columns, keys, indexes) for a single table.
     *
     * @param conn      source connection
     * @param config    connection configuration
     * @param tableMeta metadata stub to reconcile
     * @throws SQLException on query execution failures
     */
    void refreshTableColumnsAndMetadata(Connection conn, ConnectionConfig config, TableMetadata tableMeta) throws SQLException;

    /**
     * Compiles database-native or generation-native definitions as physical DDL scripts.
     *
     * @param conn      source connection
     * @param config    connection configuration
     * @param tableMeta table descriptions
     * @return complete creation DDL text script block
     * @throws SQLException on catalog extraction failures
     */
    String extractTableDdl(Connection conn, ConnectionConfig config, TableMetadata tableMeta) throws SQLException;

}
