/*
 * One row of the object selection step's Tables tab: the table's metadata and a writable selected
 * flag. The tick box column binds straight to selectedProperty, so ticking a box writes into this
 * model, and the observable lists that hold these rows listen to the same property.
 */
package com.valbetia.dbtools.datasyphon.ui.schema;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class TableRowItem {
    private final TableMetadata metadata;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public TableRowItem(TableMetadata metadata) {
        this.metadata = metadata;
    }

    public TableMetadata getMetadata() {
        return metadata;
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
