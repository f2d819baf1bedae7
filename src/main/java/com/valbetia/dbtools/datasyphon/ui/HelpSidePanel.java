/*
 * The user guide that the wizard shows in its right-hand slot: one page per step, taken from the
 * message bundle (help.stepN.title and help.stepN.body, paragraphs separated by blank lines). The
 * page is rendered again when the language changes. Its close button only runs the callback the
 * wizard set; the wizard removes the panel itself.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A fixed-width VBox, because the BorderPane's right slot is given its pref width: a header with
 * the close button, then the page in a ScrollPane that takes the remaining height.
 */
public class HelpSidePanel extends VBox {

    /** Number of wizard steps with a guide page (0..5). */
    private static final int STEP_COUNT = 6;

    private final Label stepBadge = new Label();
    private final Label pageTitle = new Label();
    private final VBox body = new VBox(10);
    private int currentStepIndex = 0;
    private Runnable onCloseAction;

    public HelpSidePanel() {
        setPrefWidth(340);
        setMinWidth(340);
        setMaxWidth(340);
        setSpacing(8);
        setPadding(new Insets(12, 12, 12, 14));
        setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: transparent transparent transparent -color-border-default; -fx-border-width: 1px;");

        Label title = new Label();
        I18n.bind(title, "help.title");
        title.getStyleClass().add("title-4");
        FontIcon bookIcon = new FontIcon(Feather.BOOK_OPEN);
        bookIcon.getStyleClass().add("accent");
        title.setGraphic(bookIcon);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button("", new FontIcon(Feather.X));
        closeBtn.getStyleClass().addAll("button-icon", "small");
        Tooltip closeTip = new Tooltip();
        I18n.bind(closeTip, "help.close");
        closeBtn.setTooltip(closeTip);
        closeBtn.setOnAction(e -> {
            if (onCloseAction != null) {
                onCloseAction.run();
            }
        });

        HBox header = new HBox(8, title, spacer, closeBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        stepBadge.getStyleClass().add("technical-badge");
        stepBadge.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg;");
        pageTitle.getStyleClass().add("title-3");
        pageTitle.setWrapText(true);

        VBox page = new VBox(10, stepBadge, pageTitle, body);
        page.setPadding(new Insets(4, 8, 8, 0));
        ScrollPane scroll = new ScrollPane(page);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        getChildren().addAll(header, scroll);

        I18n.localeProperty().addListener((obs, o, n) -> render());
        render();
    }

    /** Shows the guide page of the given step (0..5); other values are ignored. */
    public void showStep(int stepIndex) {
        if (stepIndex < 0 || stepIndex >= STEP_COUNT) return;
        currentStepIndex = stepIndex;
        render();
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setOnCloseAction(Runnable onCloseAction) {
        this.onCloseAction = onCloseAction;
    }

    private void render() {
        int n = currentStepIndex + 1;
        stepBadge.setText(I18n.get("help.step.badge", n, STEP_COUNT));
        pageTitle.setText(I18n.get("help.step" + n + ".title"));
        body.getChildren().clear();
        for (String para : I18n.get("help.step" + n + ".body").split("\\n\\s*\\n")) {
            String p = para.strip();
            if (p.isEmpty()) continue;
            Label l = new Label(p);
            l.setWrapText(true);
            l.setMaxWidth(Double.MAX_VALUE);
            l.setMinHeight(Region.USE_PREF_SIZE);
            body.getChildren().add(l);
        }
    }
}
