/*
 * The JavaFX application. It sets the AtlantaFX PrimerDark theme before any window shows, plays
 * the splash, then opens the main window: the wizard in the centre and a File/Help menu bar on top.
 * The window title follows the wizard's current profile file. Closing the window and File > Exit
 * both ask to save unsaved changes first; stop() closes the connection pools that fetches, DDL
 * inspection and dry runs leave open.
 */
package com.valbetia.dbtools.datasyphon;

import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.ui.SplashScreen;
import com.valbetia.dbtools.datasyphon.ui.WizardContainer;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import atlantafx.base.theme.PrimerDark;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSyphonApp extends Application {
    private static final Logger logger = LoggerFactory.getLogger(DataSyphonApp.class);

    private static final String APP_TITLE = "DataSyphon";

    @Override
    public void start(Stage primaryStage) {
        // Every inline style uses AtlantaFX looked-up colours, which only its user-agent sheet
        // defines, so the theme must be in place before the splash shows.
        Application.setUserAgentStylesheet(new PrimerDark().getUserAgentStylesheet());
        // The callback runs inside a Timeline key frame, where showAndWait is forbidden; the
        // runLater hop lets anything built with the main window open a modal dialog.
        SplashScreen.showSplash(new Stage(), () -> Platform.runLater(() -> showMainWindow(primaryStage)));
    }

    private void showMainWindow(Stage stage) {
        WizardContainer wizard = new WizardContainer();
        BorderPane root = new BorderPane(wizard);
        root.setTop(buildMenuBar(stage, wizard));

        Scene scene = new Scene(root, 1280, 820);
        URL cssUrl = DataSyphonApp.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }
        InputStream iconStream = DataSyphonApp.class.getResourceAsStream("/app-icon.png");
        if (iconStream != null) {
            stage.getIcons().add(new Image(iconStream));
        }

        stage.titleProperty().bind(Bindings.createStringBinding(() -> {
            File file = wizard.currentProfileFileProperty().get();
            return file == null ? APP_TITLE : APP_TITLE + " - " + file.getName();
        }, wizard.currentProfileFileProperty()));

        // The window stays open unless the user saves or discards the changes.
        stage.setOnCloseRequest(e -> {
            e.consume();
            requestExit(wizard);
        });
        stage.setScene(scene);
        stage.show();
        logger.info("Main window shown");
    }

    private MenuBar buildMenuBar(Stage stage, WizardContainer wizard) {
        Menu fileMenu = new Menu();
        I18n.bind(fileMenu, "menu.file");
        fileMenu.getItems().addAll(
                item("menu.file.new", () -> wizard.promptSaveIfModified(wizard::resetToNewProfile)),
                item("menu.file.manage", wizard::openManageProfilesDialog),
                new SeparatorMenuItem(),
                item("menu.file.save", wizard::saveProfileDirect),
                item("menu.file.save_as", wizard::saveProfileAs),
                new SeparatorMenuItem(),
                item("menu.file.exit", () -> requestExit(wizard)));

        Menu helpMenu = new Menu();
        I18n.bind(helpMenu, "menu.help");
        helpMenu.getItems().addAll(
                item("menu.help.guide", wizard::toggleHelpPanel),
                item("menu.help.about", () -> SplashScreen.showAbout(stage)));

        return new MenuBar(fileMenu, helpMenu);
    }

    private static MenuItem item(String key, Runnable action) {
        MenuItem item = new MenuItem();
        I18n.bind(item, key);
        item.setOnAction(e -> action.run());
        return item;
    }

    private static void requestExit(WizardContainer wizard) {
        wizard.promptSaveIfModified(Platform::exit);
    }

    @Override
    public void stop() {
        ConnectionManager.closeAllPools();
    }
}
