/*
 * One index of a table: its name, the table it belongs to, whether it is unique, and its columns
 * in key order. The column list is live and filled by the extractors.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexMetadata {
    private final String name;
    private final String tableName;
    private final boolean unique;
    private final List<String> columns = new ArrayList<>();

    public IndexMetadata(String name, String tableName, boolean unique) {
        this.name = name;
        this.tableName = tableName;
        this.unique = unique;
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<String> getColumns() {
        return columns;
    }
}
