/*
 * Three filter states for a list of items: every item, only selected items, or only unselected
 * ones.
 */
package com.valbetia.dbtools.datasyphon.ui.schema;

/**
 * Filter modes for showing all, selected or unselected items.
 */
public enum SelectionFilterMode {
    ALL,
    SELECTED,
    UNSELECTED
}
