/*
 * Describes one table as read from a database's dictionary: schema, name, comment, estimated row
 * count, columns in ordinal order, primary key columns in key order, foreign keys as local column
 * to referenced table name, and indexes. The getters hand out the live collections, which the
 * extractors fill in place.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableMetadata {
    private final String schema;
    private final String tableName;
    private String remarks;
    private long estimatedRowCount;
    private List<ColumnMetadata> columns = new ArrayList<>();
    private List<String> primaryKeys = new ArrayList<>();
    private final Map<String, String> foreignKeyReferences = new LinkedHashMap<>();
    private List<IndexMetadata> indexes = new ArrayList<>();

    public TableMetadata(String schema, String tableName) {
        this.schema = schema;
        this.tableName = tableName;
    }

    /**
     * Returns the column with this name, matched exactly first and then ignoring case, because
     * databases fold unquoted names differently. Returns null when there is none.
     */
    public ColumnMetadata findColumn(String name) {
        if (name == null) {
            return null;
        }
        for (ColumnMetadata c : columns) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        for (ColumnMetadata c : columns) {
            if (name.equalsIgnoreCase(c.getName())) {
                return c;
            }
        }
        return null;
    }

    public void addIndex(IndexMetadata index) {
        indexes.add(index);
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public long getEstimatedRowCount() {
        return estimatedRowCount;
    }

    public void setEstimatedRowCount(long estimatedRowCount) {
        this.estimatedRowCount = estimatedRowCount;
    }

    public List<ColumnMetadata> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnMetadata> columns) {
        this.columns = columns;
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public void setPrimaryKeys(List<String> primaryKeys) {
        this.primaryKeys = primaryKeys;
    }

    public Map<String, String> getForeignKeyReferences() {
        return foreignKeyReferences;
    }

    public List<IndexMetadata> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<IndexMetadata> indexes) {
        this.indexes = indexes;
    }
}
