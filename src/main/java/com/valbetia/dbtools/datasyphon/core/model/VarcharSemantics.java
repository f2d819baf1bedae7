/*
 * How character column lengths are counted on an Oracle target. AS_IS keeps the source DDL as it
 * is; BYTE and CHAR are written into NLS_LENGTH_SEMANTICS by their constant names, so those names
 * must stay the Oracle keywords. The label is the plain text shown on the dashboard badge.
 */
package com.valbetia.dbtools.datasyphon.core.model;

public enum VarcharSemantics {
    AS_IS("As Is (Keep Source)"),
    BYTE("BYTE Semantics"),
    CHAR("CHAR Semantics");

    private final String label;

    VarcharSemantics(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
