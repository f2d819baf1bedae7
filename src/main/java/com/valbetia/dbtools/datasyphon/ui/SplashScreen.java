/*
 * Builds two small windows: a borderless splash that moves a progress bar through fixed timed
 * stages, then closes and runs a caller callback, and a utility About dialog with an icon,
 * localized text and update, support and close buttons. Both windows load the same icon resource
 * with a fallback, and both attach the shared stylesheet only when it is on the classpath.
 * showSplash needs a Stage that has not been styled or shown yet, because it calls initStyle on
 * it. showAbout creates a new Stage on every call.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Splash screen window showing brand text & loading progress.
 */
public class SplashScreen {

    /**
     * Shows the splash and returns at once; onFinished runs later, on the FX thread, when the last
     * key frame fires at 1250 ms after the stage has closed. Call it on the FX application thread
     * with a fresh stage, because initStyle throws once a stage has been shown.
     */
    public static void showSplash(Stage splashStage, Runnable onFinished) {
        // TRANSPARENT removes the window decorations so only the rounded, bordered VBox is
        // visible. It works together with the transparent scene fill set below; without that fill,
        // the area outside the corner radius would paint as a solid rectangle.
        splashStage.initStyle(StageStyle.TRANSPARENT);

        VBox root = new VBox(24);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(40, 50, 40, 50));
        root.setStyle("-fx-background-color: -color-bg-default; "
                + "-fx-border-color: -color-accent-emphasis; "
                + "-fx-border-width: 2px; "
                + "-fx-border-radius: 12px; "
                + "-fx-background-radius: 12px;");

        // Logo Section — use industrial app icon
        VBox brandBox = new VBox(12);
        brandBox.setAlignment(Pos.CENTER);

        // Tries the industrial icon first and falls back to the plain one; when neither resource
        // exists, the splash shows no image and no window icon is added.
        java.io.InputStream iconStream = SplashScreen.class.getResourceAsStream("/app-icon-industrial.png");
        if (iconStream == null) {
            iconStream = SplashScreen.class.getResourceAsStream("/app-icon.png");
        }
        if (iconStream != null) {
            // Decodes the image scaled to fit 160×160, keeping the aspect ratio and using smooth
            // filtering; the same Image is used as the window icon and as the visible logo.
            javafx.scene.image.Image iconImg = new javafx.scene.image.Image(iconStream, 160, 160, true, true);
            try { iconStream.close(); } catch (java.io.IOException ignored) {}
            javafx.scene.image.ImageView iconView = new javafx.scene.image.ImageView(iconImg);
            splashStage.getIcons().add(iconImg);
            brandBox.getChildren().add(iconView);
        }

        // Set native Mac Dock icon
        com.valbetia.dbtools.datasyphon.ui.util.MacThemeHelper.applyDockIcon();

        Label logoLabel = new Label();
        // Text comes from localized keys rather than literals, so these labels follow the active
        // language.
        I18n.bind(logoLabel, "splash.title");
        logoLabel.getStyleClass().addAll("title-1", "accent");
        logoLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 32px; -fx-letter-spacing: 1.2px;");

        Label tagLabel = new Label();
        I18n.bind(tagLabel, "splash.tagline");
        tagLabel.getStyleClass().addAll("title-4", "text-muted");

        brandBox.getChildren().addAll(logoLabel, tagLabel);

        // Progress bar
        ProgressBar progressBar = new ProgressBar(0.0);
        progressBar.setPrefWidth(440);

        Label statusLabel = new Label();
        I18n.bind(statusLabel, "splash.loading");
        statusLabel.getStyleClass().add("text-muted");

        VBox progressBox = new VBox(12, progressBar, statusLabel);
        progressBox.setAlignment(Pos.CENTER);

        root.getChildren().addAll(brandBox, progressBox);

        Scene scene = new Scene(root, 600, 480);
        // The transparent fill lets the root's rounded background show through at the corners of
        // the borderless stage.
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

        // The stylesheet is optional: if the resource is missing, the scene keeps its default
        // styling instead of failing.
        java.net.URL cssUrl = SplashScreen.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }

        splashStage.setScene(scene);
        // The stage is shown before the timeline starts, so the first update at 300 ms lands on a
        // window that is already visible.
        splashStage.show();

        // Staged loading animation, then close and hand over
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(300), e -> {
                    // Key frame times are offsets from play(), not gaps between frames: the bar is
                    // at 35% at 300 ms, 75% at 650 ms and 100% at 1000 ms, and the window closes
                    // at 1250 ms. The stages run on time alone and wait for no loading work.
                    progressBar.setProgress(0.35);
                    I18n.bind(statusLabel, "splash.fonts");
                }),
                new KeyFrame(Duration.millis(650), e -> {
                    progressBar.setProgress(0.75);
                    I18n.bind(statusLabel, "splash.drivers");
                }),
                new KeyFrame(Duration.millis(1000), e -> {
                    progressBar.setProgress(1.0);
                    I18n.bind(statusLabel, "splash.ready");
                }),
                new KeyFrame(Duration.millis(1250), e -> {
                    // The splash closes before the callback runs, so it is already gone when
                    // onFinished continues; a null callback just ends the sequence.
                    splashStage.close();
                    if (onFinished != null) {
                        onFinished.run();
                    }
                })
        );
        // The timeline plays once on the FX thread, so its handlers may change the nodes directly.
        timeline.play();
    }

    /**
     * Builds a new dialog on each call. With an owner, the dialog is application-modal and blocks
     * the other windows until it closes; with a null owner, it is an independent, non-modal
     * window. The method returns at once because it uses show(), not showAndWait().
     */
    public static void showAbout(javafx.stage.Window owner) {
        Stage aboutStage = new Stage();
        // UTILITY gives a minimal decorated window, unlike the transparent splash, so this scene
        // needs no transparent fill.
        aboutStage.initStyle(StageStyle.UTILITY);
        aboutStage.setResizable(false);
        if (owner != null) {
            aboutStage.initOwner(owner);
            aboutStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        }

        VBox root = new VBox(18);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(32, 40, 32, 40));
        root.setStyle("-fx-background-color: -color-bg-default; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-background-radius: 8px;");

        // use industrial app icon
        java.io.InputStream iconStream = SplashScreen.class.getResourceAsStream("/app-icon-industrial.png");
        if (iconStream == null) {
            iconStream = SplashScreen.class.getResourceAsStream("/app-icon.png");
        }
        if (iconStream != null) {
            javafx.scene.image.Image iconImg = new javafx.scene.image.Image(iconStream, 150, 150, true, true);
            try { iconStream.close(); } catch (java.io.IOException ignored) {}
            javafx.scene.image.ImageView iconView = new javafx.scene.image.ImageView(iconImg);
            aboutStage.getIcons().add(iconImg);
            root.getChildren().add(iconView);
        }

        // The title is a fixed literal, while the tagline and tech lines are localized; the
        // tagline key is the same one the splash uses.
        Label titleLabel = new Label("DataSyphon");
        titleLabel.getStyleClass().addAll("title-1", "accent");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 28px; -fx-letter-spacing: 1.2px;");

        Label tagLabel = new Label();
        I18n.bind(tagLabel, "splash.tagline");
        tagLabel.getStyleClass().addAll("title-4", "text-muted");

        Label versionBadge = new Label("v2.0.7");
        versionBadge.getStyleClass().add("technical-badge");
        versionBadge.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; "
                             + "-fx-border-color: -color-accent-emphasis; -fx-border-width: 1px; "
                             + "-fx-border-radius: 4px; -fx-padding: 3px 12px; -fx-font-size: 13px; -fx-font-weight: bold;");

        Label techLabel = new Label();
        I18n.bind(techLabel, "about.tech");
        techLabel.getStyleClass().add("text-muted");
        techLabel.setStyle("-fx-font-size: 13px;");

        VBox infoBox = new VBox(10, titleLabel, tagLabel, versionBadge, techLabel);
        infoBox.setAlignment(Pos.CENTER);

        // Buttons
        Button checkUpdateBtn = new Button();
        I18n.bind(checkUpdateBtn, "about.update.btn");
        checkUpdateBtn.setGraphic(new FontIcon(Feather.REFRESH_CW));
        checkUpdateBtn.getStyleClass().add("button-outlined");
        // Both the update and support actions receive aboutStage as their window argument.
        checkUpdateBtn.setOnAction(e -> com.valbetia.dbtools.datasyphon.core.update.UpdateService.checkNow(aboutStage, false));

        Button supportBtn = new Button();
        I18n.bind(supportBtn, "about.support.btn");
        supportBtn.setGraphic(new FontIcon(Feather.COFFEE));
        supportBtn.getStyleClass().addAll("button-outlined", "accent");
        supportBtn.setOnAction(e -> SupportDialog.show(aboutStage));

        Button closeBtn = new Button();
        I18n.bind(closeBtn, "about.close");
        closeBtn.getStyleClass().addAll("button-outlined");
        closeBtn.setPrefWidth(90);
        closeBtn.setOnAction(e -> aboutStage.close());

        HBox btnBox = new HBox(10, checkUpdateBtn, supportBtn, closeBtn);
        btnBox.setAlignment(Pos.CENTER);

        javafx.scene.control.Separator sep = new javafx.scene.control.Separator();
        sep.setMaxWidth(420);

        root.getChildren().addAll(infoBox, sep, btnBox);

        Scene scene = new Scene(root, 560, 480);
        java.net.URL cssUrl = SplashScreen.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }

        // Escape closes the dialog from anywhere in the scene, the same way the Close button does.
        scene.setOnKeyPressed(ke -> {
            if (ke.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                aboutStage.close();
            }
        });

        // The window title is read once here rather than bound like the labels, so it keeps the
        // text fetched at this point.
        aboutStage.setTitle(I18n.get("about.title"));
        aboutStage.setScene(scene);
        // centerOnScreen is called only when an owner was given.
        if (owner != null) {
            aboutStage.centerOnScreen();
        }
        aboutStage.show();
    }
}
