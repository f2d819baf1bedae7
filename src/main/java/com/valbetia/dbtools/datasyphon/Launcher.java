/*
 * The program's main class. It is a plain class rather than the Application itself, so the
 * program starts from a plain classpath without the launcher's check for JavaFX modules; it only
 * hands its arguments to DataSyphonApp.
 */
package com.valbetia.dbtools.datasyphon;

import javafx.application.Application;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        Application.launch(DataSyphonApp.class, args);
    }
}
