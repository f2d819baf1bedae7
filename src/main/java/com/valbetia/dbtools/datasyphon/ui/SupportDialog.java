/*
 * Shows how to support the project in a small information dialog, styled through DialogHelper like
 * the program's other dialogs. The dialog is owned by the calling window, so it stays usable above
 * the application-modal About window it is opened from.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

public final class SupportDialog {

    private SupportDialog() {
    }

    /** Opens the dialog over the owner and returns at once. Call it on the FX thread. */
    public static void show(Stage owner) {
        Alert alert = DialogHelper.createAlert(Alert.AlertType.INFORMATION,
                I18n.get("support.title"), I18n.get("support.header"), I18n.get("support.content"));
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.show();
    }
}
