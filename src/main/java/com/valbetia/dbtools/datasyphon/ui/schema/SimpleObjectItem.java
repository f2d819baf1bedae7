/*
 * One row of the object selection step's views, sequences, triggers and routines tabs: the object's
 * name, its type label and a writable selected flag that the tick box column binds to directly.
 */
package com.valbetia.dbtools.datasyphon.ui.schema;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class SimpleObjectItem {
    private final String name;
    private final String type;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public SimpleObjectItem(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** The object's type as the metadata extractor reported it (e.g. VIEW, SEQUENCE, PROCEDURE). */
    public String getType() {
        return type;
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean value) {
        selected.set(value);
    }
}
