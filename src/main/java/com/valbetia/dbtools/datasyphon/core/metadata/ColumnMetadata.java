/*
 * One column as read from a database's dictionary: name, type name, java.sql.Types code, size,
 * scale, nullability, default and comment, plus flags the extractors set afterwards for virtual,
 * auto-increment and identity columns (with the identity's ALWAYS or BY DEFAULT generation) and
 * for primary and foreign key membership.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

/**
 * Keeps the dictionary values fixed once built: the constructor sets eight descriptive values and
 * all but the comment are final. The flags start false and the identity generation starts null
 * until a caller sets them. No setter checks its value or ties the flags together, so each one
 * changes only its own field.
 */
public class ColumnMetadata {
    private final String name;
    private final String typeName;
    private final int dataType;
    private final int columnSize;
    private final int decimalDigits;
    private final boolean nullable;
    private final String defaultValue;
    /**
     * Not final, unlike the other constructor values, so the comment can be replaced after
     * construction through setRemarks.
     */
    private String remarks;
    /**
     * This flag and the four after it default to false, so a column counts as an ordinary, non-key
     * column until a setter says otherwise.
     */
    private boolean virtualColumn;
    private boolean autoIncrement;
    private boolean identity;
    /**
     * Null until set; setIdentityGeneration does not look at the identity flag, so the two can
     * disagree if a caller sets only one of them.
     */
    private String identityGeneration;
    private boolean primaryKey;
    private boolean foreignKey;

    /**
     * Takes its values by position in field order; dataType, columnSize and decimalDigits are
     * adjacent ints, so swapping two of them still compiles.
     */
    public ColumnMetadata(String name, String typeName, int dataType, int columnSize, int decimalDigits,
                          boolean nullable, String defaultValue, String remarks) {
        this.name = name;
        this.typeName = typeName;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.remarks = remarks;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getDataType() {
        return dataType;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public boolean isVirtualColumn() {
        return virtualColumn;
    }

    public void setVirtualColumn(boolean virtualColumn) {
        this.virtualColumn = virtualColumn;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public String getIdentityGeneration() {
        return identityGeneration;
    }

    public void setIdentityGeneration(String identityGeneration) {
        this.identityGeneration = identityGeneration;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setForeignKey(boolean foreignKey) {
        this.foreignKey = foreignKey;
    }
}
