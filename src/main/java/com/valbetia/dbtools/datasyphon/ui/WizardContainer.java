/*
 * Runs a six-step database copy wizard: connections, object selection, filter rules, summary,
 * execution and a closing screen. It also saves and loads the whole setup as a profile file. The
 * constructor builds the step views so that each can take the ones before it, and stores them in
 * stepViews by step index. It then wires their help, proceed, finish and restart callbacks back
 * into goToStep. Setting currentStep is the one trigger for relayout, because its listener calls
 * updateStepDisplay, which moves the shared console view between three parents depending on the
 * step. Unsaved changes are found by comparing serialized profile XML with a snapshot taken after
 * every load, reset and save.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a BorderPane, it puts the active step's layout in the center and the navigation footer at the
 * bottom. The help panel sits in the right slot only while it is open.
 */
public class WizardContainer extends BorderPane {
    private static final Logger logger = LoggerFactory.getLogger(WizardContainer.class);

    /**
     * Each view is created once and reused across steps. A view's position in stepViews is the
     * step index used by every numeric check in this class.
     */
    private final ConnectionView connectionView;
    private final SchemaSelectionView schemaView;
    private final RuleBuilderView ruleView;
    private final WorkingSummaryView summaryView;
    private final ExecutionDashboardView executionView;
    private final EndingView endingView;

    /**
     * Zero-based step index: 0 connections, 1 schema, 2 rules, 3 summary, 4 execution, 5 ending.
     * The badge and logs show step + 1.
     */
    private final IntegerProperty currentStep = new SimpleIntegerProperty(0);
    private final List<Node> stepViews = new ArrayList<>();
    /**
     * Step title keys, indexed the same way as stepViews. goToStep only bounds-checks against
     * stepViews, so a new step view also needs a key here or the lookup will fail.
     */
    private static final String[] STEP_KEYS = {
        "wizard.step1", "wizard.step2", "wizard.step3", 
        "wizard.step4", "wizard.step5", "wizard.step6"
    };

    private final Label stepBadge = new Label();
    private final Button backBtn = new Button();
    private final Button nextBtn = new Button();
    private final Label validationLabel = new Label();
    private final StackPane contentPane = new StackPane();

    private final GlobalConsoleView globalConsoleView = new GlobalConsoleView();
    private final TaskProgressDialog progressDialog = new TaskProgressDialog();
    
    private final VBox step1Container = new VBox(0); // Zero spacing to match Step 5
    private final VBox step5Container = new VBox(0); // Vertical box stacking dashboard above console
    /**
     * Used for steps 1–3 and 5. contentPane is always its first item, and the console is added as
     * the second item only while it is shown.
     */
    private final SplitPane splitPane = new SplitPane();
    
    private final Button consoleToggleBtn = new Button();
    /**
     * This remembered console choice applies only where the split pane is used. Entering step 4
     * forces it to true, so coming back from execution always shows the console again.
     */
    private boolean isConsoleVisible = true;
    
    private final HelpSidePanel helpSidePanel = new HelpSidePanel();
    /**
     * Mirrors whether helpSidePanel is in the right slot. updateStepDisplay reads it so an open
     * panel follows the user to each new step.
     */
    private boolean isHelpOpen = false;
    
    /**
     * Null until a profile is loaded or saved. saveProfileDirect uses it to choose between
     * overwriting the file and showing the Save As dialog.
     */
    private final javafx.beans.property.ObjectProperty<File> currentProfileFileProperty = new javafx.beans.property.SimpleObjectProperty<>(null);
    /**
     * Serialized XML of the profile at the last load, reset or save. An empty value means the
     * snapshot failed, and hasUnsavedChanges then compares against a built-in default profile
     * instead.
     */
    private String lastSavedXml = "";

    public WizardContainer() {
        connectionView = new ConnectionView();
        // Creation order matters, since each later view takes references to the earlier ones it
        // reads settings from.
        schemaView = new SchemaSelectionView(connectionView);
        ruleView = new RuleBuilderView(connectionView, schemaView);
        summaryView = new WorkingSummaryView(connectionView, schemaView, ruleView);
        executionView = new ExecutionDashboardView(connectionView, schemaView, ruleView);
        endingView = new EndingView();

        // This insertion order defines the step indices, so reordering these lines renumbers every
        // step.
        stepViews.add(connectionView);
        stepViews.add(schemaView);
        stepViews.add(ruleView);
        stepViews.add(summaryView);
        stepViews.add(executionView);
        stepViews.add(endingView);

        // Connect step actions
        summaryView.setOnProceedAction(() -> goToStep(4));
        helpSidePanel.setOnCloseAction(() -> setHelpPanelVisible(false));

        // Each view passes its own fixed index, so openHelpForStep can close the panel when the
        // same step's help is asked for twice.
        connectionView.setOnHelpRequested(() -> openHelpForStep(0));
        schemaView.setOnHelpRequested(() -> openHelpForStep(1));
        ruleView.setOnHelpRequested(() -> openHelpForStep(2));
        summaryView.setOnHelpRequested(() -> openHelpForStep(3));
        executionView.setOnHelpRequested(() -> openHelpForStep(4));
        endingView.setOnHelpRequested(() -> openHelpForStep(5));

        // Configure dynamic layout expansion in Steps 1 and 5
        VBox.setVgrow(connectionView, Priority.NEVER); // Connection form stays compact
        VBox.setVgrow(executionView, Priority.NEVER);
        VBox.setVgrow(globalConsoleView, Priority.ALWAYS); // Console expands to fill remaining space

        // Initialize SplitPane
        splitPane.setOrientation(Orientation.VERTICAL);
        // The console is never added here. applyConsoleVisibility adds and removes it as the
        // second item.
        splitPane.getItems().add(contentPane);
        
        // Listener for when user closes/collapses console from within the console views
        globalConsoleView.setOnCollapseRequested(this::toggleConsoleVisibility);
        
        consoleToggleBtn.getStyleClass().addAll("button-outlined", "small");
        consoleToggleBtn.setOnAction(e -> toggleConsoleVisibility());
        

        // Wire up SchemaSelectionView progress controller
        setCenter(step1Container);
        // Adapter that routes the schema view's long-running work through the modal progress
        // dialog. This way, navigation is disabled while it runs and re-enabled on hide or cancel.
        // Numeric progress updates go straight to the dialog.
        schemaView.setProgressController(new SchemaSelectionView.ProgressController() {
            @Override
            public void show(String title, String message, String confirmPrompt, Runnable onCancel) {
                showProgress(title, message, confirmPrompt, onCancel);
            }
            @Override
            public void updateMessage(String message) {
                updateProgressMessage(message);
            }
            @Override
            public void updateProgress(int current, int total, String message) {
                progressDialog.updateProgress(current, total, message);
            }
            @Override
            public void hide() {
                hideProgress();
            }
        });

        // Navigation Footer
        HBox navFooter = createNavFooter();
        setBottom(navFooter);

        // Wire execution callbacks
        executionView.setProfileSuppliers(this::buildCurrentProfile, this::getCurrentProfileFile);
        // The summary is handed to the ending view before switching steps, so the final screen
        // already shows it when it becomes visible.
        executionView.setOnExecutionFinished(summary -> {
            endingView.setSummaryData(summary);
            goToStep(5); // Jump to finish step
        });
        
        // EndingView button actions
        endingView.setOnRestartAction(() -> {
            // Clearing the dashboard before leaving means the next visit to step 4 starts without
            // the previous run's state.
            executionView.resetDashboard();
            goToStep(3); // Go back to working summary
        });
        endingView.setOnNewTaskAction(() -> {
            executionView.resetDashboard();
            goToStep(0); // Go back to first step (Connections)
        });
        
        endingView.setOnSaveProfileAction(this::saveProfileDirect);
        
        endingView.setOnRerunProfileAction(rerunFile -> {
            try {
                // applyProfile already moves the wizard to step 0, and goToStep(3) then moves it
                // on to the summary, so the step listener runs twice. If loading or applying
                // fails, an error dialog is shown and the step does not change.
                com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig rerunProfile = 
                    com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager.loadProfile(rerunFile);
                applyProfile(rerunProfile, rerunFile);
                executionView.resetDashboard();
                goToStep(3);
                com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.success("Loaded Rerun Profile: " + rerunFile.getName());
            } catch (Exception ex) {
                logger.error("Failed to load rerun profile", ex);
                com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.showError(getScene().getWindow(), "Error Loading Rerun Profile", ex.getMessage());
            }
        });

        // Takes the baseline after all views exist, so a freshly opened wizard reports no unsaved
        // changes as long as serialization succeeds.
        snapshotCurrentState();

        // Listen to step changes
        currentStep.addListener((obs, oldVal, newVal) -> updateStepDisplay(newVal.intValue()));
        
        // Listen to locale changes to update step badge localization
        I18n.localeProperty().addListener((obs, o, n) -> updateStepBadge(currentStep.get()));
        
        // Called directly because currentStep already starts at 0, so its change listener would
        // never fire for the first step.
        updateStepDisplay(0);
    }

    
    /**
     * The left group holds back, badge, console toggle and help. The validation message sits in a
     * center box that grows horizontally, which pushes the next button to the right edge.
     */
    private HBox createNavFooter() {
        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new javafx.geometry.Insets(8, 16, 8, 16));
        footer.setStyle("-fx-border-color: -color-border-subtle transparent transparent transparent; -fx-border-width: 1px;");

        // Back Button Config
        I18n.bind(backBtn, "wizard.btn.back");
        FontIcon backIcon = new FontIcon(Feather.ARROW_LEFT);
        backIcon.setIconSize(18);
        backBtn.setGraphic(backIcon);
        backBtn.getStyleClass().addAll("button-outlined");
        backBtn.setOnAction(e -> goBack());

        // Step Badge Config
        stepBadge.getStyleClass().add("technical-badge");
        stepBadge.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px;");

        // Help/Manual Button Config
        Button helpToggleBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpToggleBtn.getStyleClass().addAll("button-outlined", "small");
        helpToggleBtn.setTooltip(new javafx.scene.control.Tooltip("Toggle User Guide (เปิด/ปิด คู่มือการใช้งาน)"));
        helpToggleBtn.setOnAction(e -> toggleHelpPanel());

        // consoleToggleBtn is created as a field and only placed here. updateStepDisplay controls
        // whether it is visible and takes up space.
        HBox leftNavBox = new HBox(10, backBtn, stepBadge, consoleToggleBtn, helpToggleBtn);
        leftNavBox.setAlignment(Pos.CENTER_LEFT);

        // Validation Label
        validationLabel.getStyleClass().addAll("text-muted");
        HBox centerBox = new HBox(validationLabel);
        centerBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(centerBox, Priority.ALWAYS);

        // Next Button Config
        I18n.bind(nextBtn, "wizard.btn.next");
        FontIcon nextIcon = new FontIcon(Feather.ARROW_RIGHT);
        nextIcon.setIconSize(18);
        nextBtn.setGraphic(nextIcon);
        nextBtn.setContentDisplay(javafx.scene.control.ContentDisplay.RIGHT);
        nextBtn.getStyleClass().addAll("button-outlined", "success");
        nextBtn.setOnAction(e -> goNext());

        footer.getChildren().addAll(leftNavBox, centerBox, nextBtn);
        return footer;
    }


    /**
     * Example: step 2 gives "STEP 03/06 // " followed by the localized title for wizard.step3.
     * Out-of-range values leave the badge unchanged.
     */
    private void updateStepBadge(int step) {
        if (step >= 0 && step < STEP_KEYS.length) {
            stepBadge.setText(String.format("STEP %02d/%02d // %s", step + 1, stepViews.size(), I18n.get(STEP_KEYS[step])));
        }
    }

    /**
     * Moves the single console instance into the holder the step needs: step1Container for step 0,
     * step5Container for step 4, and the split pane otherwise. Each branch first detaches it from
     * the other holders so it is shown in only one place.
     */
    private void updateStepDisplay(int step) {
        updateStepBadge(step);
        
        // Dynamic parent layout containment composition
        if (step == 0) {
            splitPane.getItems().remove(globalConsoleView);
            step5Container.getChildren().remove(globalConsoleView);
            if (!step1Container.getChildren().contains(connectionView)) {
                step1Container.getChildren().add(connectionView);
            }
            if (!step1Container.getChildren().contains(globalConsoleView)) {
                step1Container.getChildren().add(globalConsoleView);
            }
            
            // In steps 0 and 4 the console is part of the fixed layout, so both the console's own
            // collapse button and the footer toggle are hidden and take no space.
            globalConsoleView.setCollapseButtonVisible(false);
            consoleToggleBtn.setVisible(false);
            consoleToggleBtn.setManaged(false);
            setCenter(step1Container);
        } else if (step == 4) {
            splitPane.getItems().remove(globalConsoleView);
            step1Container.getChildren().remove(globalConsoleView);
            contentPane.getChildren().remove(executionView);
            VBox.setVgrow(executionView, Priority.NEVER);
            VBox.setVgrow(globalConsoleView, Priority.ALWAYS);
            
            if (!step5Container.getChildren().contains(executionView)) {
                step5Container.getChildren().add(executionView);
            }
            if (!step5Container.getChildren().contains(globalConsoleView)) {
                step5Container.getChildren().add(globalConsoleView);
            }
            
            globalConsoleView.setCollapseButtonVisible(false);
            consoleToggleBtn.setVisible(false);
            consoleToggleBtn.setManaged(false);
            
            // Resets the remembered choice so that leaving execution for steps 1–3 shows the
            // console again.
            isConsoleVisible = true;
            setCenter(step5Container);
        } else {
            step1Container.getChildren().remove(globalConsoleView);
            step5Container.getChildren().remove(globalConsoleView);
            // Steps 1, 2, 3 and also 5 come through this branch. setAll replaces whatever view the
            // previous step left in contentPane.
            contentPane.getChildren().setAll(stepViews.get(step));
            
            globalConsoleView.setCollapseButtonVisible(true);
            consoleToggleBtn.setVisible(true);
            consoleToggleBtn.setManaged(true);

            // Re-adds or removes the console from the split pane according to the remembered flag,
            // and relabels the toggle button.
            applyConsoleVisibility();
            setCenter(splitPane);
        }

        // Global Help side panel updates (Content reloads but panel open status persists!)
        if (isHelpOpen) {
            // The panel's content follows the new step only while it is open. A closed panel stays
            // closed across navigation.
            helpSidePanel.showStep(step);
            if (getRight() != helpSidePanel) {
                setRight(helpSidePanel);
            }
        }

        // Navigation/Button display visibility configuration
        backBtn.setDisable(step == 0);
        
        // A validation or connection message from the previous step never carries over to the next
        // one. A failed check leaves the label bound, so it is unbound before it is cleared.
        validationLabel.textProperty().unbind();
        validationLabel.setText("");
        validationLabel.getStyleClass().removeAll("danger", "success");

        if (step == 5) { // Ending Step
            nextBtn.setVisible(false);
            backBtn.setVisible(false);
        } else if (step == 4) { // Running Execution Dashboard
            executionView.refreshConfigurationSummary();
            nextBtn.setVisible(false); // Hide next/start button during active flight!
            backBtn.setVisible(true); // Back button enabled to return safely
        } else if (step == 3) { // Working Summary Step
            nextBtn.setVisible(true);
            backBtn.setVisible(true);
            // On the summary step, next is relabeled to "proceed". goNext then validates step 3,
            // which always passes, and moves to step 4.
            I18n.bind(nextBtn, "wizard.btn.proceed");
        } else {
            nextBtn.setVisible(true);
            backBtn.setVisible(true);
            I18n.bind(nextBtn, "wizard.btn.next");
        }
    }

    /**
     * Reachable from both the footer button and the console's own collapse action.
     */
    private void toggleConsoleVisibility() {
        int step = currentStep.get();
        if (step == 0 || step == 4) return; // Steps 1 & 5 must always keep it expanded!
        
        isConsoleVisible = !isConsoleVisible;
        applyConsoleVisibility();
    }

    private void applyConsoleVisibility() {
        int step = currentStep.get();
        if (step == 0 || step == 4) return; // Do not toggle outside of Steps 2-4
        
        if (isConsoleVisible) {
            if (!splitPane.getItems().contains(globalConsoleView)) {
                splitPane.getItems().add(globalConsoleView);
            }
            I18n.bind(consoleToggleBtn, "console.toggle.hide");
            // Deferred so the divider is set after the SplitPane has laid out the newly added
            // item. It gives about 70% of the height to the step content.
            Platform.runLater(() -> splitPane.setDividerPositions(0.70));
        } else {
            splitPane.getItems().remove(globalConsoleView);
            I18n.bind(consoleToggleBtn, "console.toggle.show");
        }
    }

    // --- Modal Progress Dialog Controller API ---
    public void showProgress(String title, String message, String confirmPrompt, Runnable onCancel) {
        // Navigation is disabled before the dialog opens. The cancel callback is wrapped so
        // navigation is re-enabled before the caller's onCancel, which may be null, runs. The
        // owner is null if this pane is not yet in a scene.
        setNavButtonsDisabled(true);
        javafx.stage.Window owner = getScene() != null ? getScene().getWindow() : null;
        progressDialog.show(owner, title, message, confirmPrompt, () -> {
            setNavButtonsDisabled(false);
            if (onCancel != null) onCancel.run();
        });
    }

    public void updateProgressMessage(String message) {
        progressDialog.updateMessage(message);
    }

    public void updateProgress(int current, int total, String message) {
        progressDialog.updateProgress(current, total, message);
    }

    /**
     * Callers must end each showProgress with either this call or a cancel, or the footer buttons
     * stay disabled.
     */
    public void hideProgress() {
        progressDialog.hide();
        setNavButtonsDisabled(false);
    }

    /**
     * Even when re-enabling, back stays disabled on step 0.
     */
    private void setNavButtonsDisabled(boolean disabled) {
        backBtn.setDisable(disabled || currentStep.get() == 0);
        nextBtn.setDisable(disabled);
    }

    // --- Step Evaluation Validation Logic ---
    private boolean validateStep(int step) {
        // Only step 1 has checks. Step 0 is handled by goNext's connection test, and every later
        // step passes.
        if (step == 0) {
            return true;
        }
        if (step == 1) {
            // Example: structure and data off but views on means a scope is selected and no table
            // is needed, so validation passes with zero tables selected.
            boolean isTableNeeded = schemaView.isCopyStructure() || schemaView.isCopyData();
            boolean anyScopeSelected = isTableNeeded || schemaView.isCopyViews() || schemaView.isCopySequences() || schemaView.isCopyTriggers() || schemaView.isCopyRoutines();
            if (!anyScopeSelected) {
                // The label may still be bound from an earlier message, and setting or rebinding a
                // bound text property needs an unbind first.
                validationLabel.textProperty().unbind();
                I18n.bind(validationLabel, "wizard.val.no_scope_selected");
                validationLabel.getStyleClass().removeAll("success");
                validationLabel.getStyleClass().add("danger");
                logger.warn("[WIZARD] Step 2 validation failed: No copy scope selected");
                return false;
            }
            if (isTableNeeded) {
                if (!schemaView.hasSelectedTables()) {
                    validationLabel.textProperty().unbind();
                    I18n.bind(validationLabel, "wizard.val.table_required");
                    validationLabel.getStyleClass().removeAll("success");
                    validationLabel.getStyleClass().add("danger");
                    logger.warn("[WIZARD] Step 2 validation failed: At least 1 table must be selected");
                    return false;
                }
            }
        }
        // The success path clears any earlier failure text, but leaves the danger style class on
        // the label until the next step change removes it.
        validationLabel.textProperty().unbind();
        validationLabel.setText("");
        logger.debug("[WIZARD] Step {} validation passed", step + 1);
        return true;
    }

    private void goNext() {
        int step = currentStep.get();
        // On step 0, Next never calls validateStep. It either proceeds directly or runs an
        // asynchronous connection test first.
        if (step == 0) { // Step 1 -> Auto Test Connections & Proceed
            if (connectionView.isConnectionTestedAndValid()) {
                proceedToSchemaStep();
            } else {
                logger.info("[ACTION] Auto-testing connections on Next click...");
                // No confirm prompt is passed. If the user cancels, the active test is cancelled
                // and a cancelled message is shown in red.
                showProgress(I18n.get("conn.autotest.title"), I18n.get("conn.test.source.progress"), 
                    null, () -> {
                        connectionView.cancelActiveTest();
                        validationLabel.textProperty().unbind();
                        validationLabel.setText(I18n.get("conn.test.cancelled"));
                        validationLabel.getStyleClass().removeAll("success");
                        validationLabel.getStyleClass().add("danger");
                    });
                // The completion callback always hides the progress dialog first, so navigation is
                // re-enabled whatever the result.
                connectionView.testBothConnections(this::updateProgressMessage, success -> {
                    hideProgress();
                    if (success) {
                        validationLabel.textProperty().unbind();
                        validationLabel.setText("");
                        proceedToSchemaStep();
                    } else {
                        validationLabel.textProperty().unbind();
                        I18n.bind(validationLabel, "wizard.val.conn_failed");
                        validationLabel.getStyleClass().removeAll("success");
                        validationLabel.getStyleClass().add("danger");
                    }
                });
            }
            return;
        }
        if (!validateStep(step)) return;

        if (step == 1) { // Schema Selection -> Refresh Rule Builder Step Preview
            // Without copying data, the rule step does nothing, so Next jumps from 1 to 3.
            // goToStep refreshes the summary on arrival.
            if (!schemaView.isCopyData()) {
                // Skip Step 3 (Rule Builder/Advanced Filters) if Data duplication is not selected!
                goToStep(3);
                return;
            }
            // The preview is refreshed before entering step 2 so it reflects the schema choices
            // just made.
            ruleView.refreshPreview();
        }
        if (step == 2) { // Rule Builder -> Refresh Summary View
            // goToStep(3) refreshes the summary again on arrival, so this path refreshes it twice.
            summaryView.refreshSummary();
        }
        // The guard keeps Next from going past the last step. In practice next is hidden on steps
        // 4 and 5.
        if (step < stepViews.size() - 1) {
            goToStep(step + 1);
        }
    }

    /**
     * Helper to proceed to the schema selection step.
     */
    private void proceedToSchemaStep() {
        goToStep(1);
    }



    private void goBack() {
        int step = currentStep.get();
        // Mirrors the skip in goNext. From the summary, when data is not copied, Back returns to
        // the schema step instead of the unused rule step.
        if (step == 3 && !schemaView.isCopyData()) {
            goToStep(1);
            return;
        }
        if (step > 0) {
            goToStep(step - 1);
        }
    }

    public void goToStep(int step) {
        // Out-of-range values are ignored without logging. If the step is already current, the
        // property does not change and updateStepDisplay does not run.
        if (step >= 0 && step < stepViews.size()) {
            // The summary is rebuilt on every arrival at step 3, whether from Next, Back, the
            // rerun action or the ending view's restart.
            if (step == 3) {
                summaryView.refreshSummary();
            }
            logger.info("[ACTION] Wizard navigated to Step {} ({})", step + 1, I18n.get(STEP_KEYS[step]));
            com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.action(String.format("Navigated to Step %d: %s", step + 1, I18n.get(STEP_KEYS[step])));
            currentStep.set(step);
        }
    }

    // --- Dedicated Help Panel Management ---
    public void toggleHelpPanel() {
        setHelpPanelVisible(!isHelpOpen);
    }

    public void openHelpForStep(int step) {
        // A second request for the step already shown closes the panel. Otherwise
        // setHelpPanelVisible first shows the current step's help, and showStep then switches to
        // the requested step.
        if (isHelpOpen && helpSidePanel.getCurrentStepIndex() == step) {
            setHelpPanelVisible(false);
        } else {
            setHelpPanelVisible(true);
            helpSidePanel.showStep(step);
        }
    }

    public void setHelpPanelVisible(boolean visible) {
        this.isHelpOpen = visible;
        if (visible) {
            // Opening always loads the help for the wizard's current step, so the panel never
            // opens showing stale content.
            helpSidePanel.showStep(currentStep.get());
            setRight(helpSidePanel);
            logger.info("[HELP] Opened User Guide for Step {}", currentStep.get() + 1);
        } else {
            setRight(null);
            logger.info("[HELP] Closed User Guide");
        }
    }

    // --- Profile Save/Load Integration ---

    public FullProfileConfig buildCurrentProfile() {
        // Builds a new config from the live state of the three editing views. Nothing is cached,
        // so each call reflects the current UI.
        FullProfileConfig p = new FullProfileConfig();
        
        String profName = connectionView.getProfileName();
        // A blank name or the bare "->" is replaced with "source -> target". For example, "HR" and
        // "HR_COPY" give "HR -> HR_COPY", and if both names are blank the result is "". The
        // database names are used directly, so they must be non-null here.
        if (profName.isBlank() || profName.equals("->")) {
            String srcDb = connectionView.getSourceConfig().getDatabaseName();
            String tgtDb = connectionView.getTargetConfig().getDatabaseName();
            if (srcDb.isBlank() && tgtDb.isBlank()) {
                profName = "";
            } else {
                profName = srcDb + " -> " + tgtDb;
            }
        }
        p.setProfileName(profName);
        p.setDatabaseType(connectionView.getSelectedDatabaseType());
        p.setSourceConfig(connectionView.getSourceConfig());
        p.setTargetConfig(connectionView.getTargetConfig());
        p.setConflictMode(schemaView.getConflictMode());
        p.setVarcharSemantics(schemaView.getVarcharSemantics());
        p.setCopyStructure(schemaView.isCopyStructure());
        p.setCopyData(schemaView.isCopyData());
        p.setCopyViews(schemaView.isCopyViews());
        p.setCopySequences(schemaView.isCopySequences());
        p.setCopyTriggers(schemaView.isCopyTriggers());
        p.setCopyRoutines(schemaView.isCopyRoutines());
        p.setExcludeTablePatterns(schemaView.getExcludeTablePatterns());

        // Only table names are stored, not full metadata, so loading a profile matches tables by
        // name.
        java.util.List<String> tbls = new java.util.ArrayList<>();
        for (com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata t : schemaView.getSelectedTables()) {
            tbls.add(t.getTableName());
        }
        p.setSelectedTableNames(tbls);
        p.setSelectedViews(schemaView.getSelectedViews());
        p.setSelectedSequences(schemaView.getSelectedSequences());
        p.setSelectedTriggers(schemaView.getSelectedTriggers());
        p.setSelectedRoutines(schemaView.getSelectedRoutines());

        // The rule profile comes from the rule view's current controls even when data copying is
        // off and that step was skipped.
        p.setRuleProfile(ruleView.buildProfileFromUI());
        logger.debug("[ACTION] Built current replication profile with {} tables", tbls.size());
        return p;
    }

    public File getCurrentProfileFile() {
        return currentProfileFileProperty.get();
    }

    public void setCurrentProfileFile(File file) {
        currentProfileFileProperty.set(file);
    }

    public javafx.beans.property.ObjectProperty<File> currentProfileFileProperty() {
        return currentProfileFileProperty;
    }

    public void snapshotCurrentState() {
        try {
            com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig current = buildCurrentProfile();
            // Any exception leaves the baseline empty, which makes hasUnsavedChanges fall back to
            // comparing against default settings.
            lastSavedXml = com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager.toXmlString(current);
        } catch (Exception e) {
            lastSavedXml = "";
        }
    }

    public boolean hasUnsavedChanges() {
        // Changes are found by comparing the full serialized XML text, so any difference in any
        // field counts as unsaved. Any exception returns false, so a serialization failure never
        // triggers a save prompt.
        try {
            com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig current = buildCurrentProfile();
            String currentXml = com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager.toXmlString(current);
            if (lastSavedXml == null || lastSavedXml.isEmpty()) {
                // With no baseline, the current state is compared to a profile holding default
                // choices: Oracle, drop-and-recreate, everything copied except triggers, no tables
                // and empty rules.
                com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig blank = new com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig();
                blank.setProfileName(" -> ");
                blank.setDatabaseType(com.valbetia.dbtools.datasyphon.core.model.DatabaseType.ORACLE);
                blank.setConflictMode(com.valbetia.dbtools.datasyphon.core.model.ConflictMode.DROP_AND_RECREATE);
                blank.setCopyStructure(true);
                blank.setCopyData(true);
                blank.setCopyViews(true);
                blank.setCopySequences(true);
                blank.setCopyTriggers(false);
                blank.setCopyRoutines(true);
                blank.setSelectedTableNames(java.util.Collections.emptyList());
                blank.setExcludeTablePatterns("");
                blank.setRuleProfile(new com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile());
                String blankXml = com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager.toXmlString(blank);
                return !currentXml.equals(blankXml);
            }
            return !currentXml.equals(lastSavedXml);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean promptSaveIfModified(Runnable onProceed) {
        // Returns true when the caller may proceed. With nothing to save, onProceed runs at once.
        if (!hasUnsavedChanges()) {
            if (onProceed != null) onProceed.run();
            return true;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // The dialog gets an owner window only when this pane is attached to a shown scene.
        if (getScene() != null && getScene().getWindow() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.setTitle(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("dialog.unsaved.title"));
        alert.setHeaderText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("dialog.unsaved.header"));
        alert.setContentText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("dialog.unsaved.content"));

        javafx.scene.control.ButtonType saveBtn = new javafx.scene.control.ButtonType(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("dialog.unsaved.save"), javafx.scene.control.ButtonBar.ButtonData.YES);
        javafx.scene.control.ButtonType dontSaveBtn = new javafx.scene.control.ButtonType(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("dialog.unsaved.dont_save"), javafx.scene.control.ButtonBar.ButtonData.NO);
        javafx.scene.control.ButtonType cancelBtn = new javafx.scene.control.ButtonType(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("dialog.unsaved.cancel"), javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(saveBtn, dontSaveBtn, cancelBtn);
        com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);

        java.util.Optional<javafx.scene.control.ButtonType> result = alert.showAndWait();
        // Save proceeds only if saving succeeded. Don't Save always proceeds. Cancel, or closing
        // the dialog, returns false without running onProceed.
        if (result.isPresent()) {
            if (result.get() == saveBtn) {
                boolean saved = saveProfileDirect();
                if (saved && onProceed != null) {
                    onProceed.run();
                }
                return saved;
            } else if (result.get() == dontSaveBtn) {
                if (onProceed != null) {
                    onProceed.run();
                }
                return true;
            }
        }
        return false;
    }

    public boolean saveProfileDirect() {
        File currentFile = getCurrentProfileFile();
        // Overwrites the known file when it still exists. If there is no current file, or it has
        // been removed, the user is sent to the Save As flow instead.
        if (currentFile != null && currentFile.exists()) {
            com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig cfg = buildCurrentProfile();
            try {
                com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager.saveProfile(cfg, currentFile);
                
                // The recent-profiles entry records the database type name, or "MULTI" when the
                // profile has no type.
                com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager.addRecentProfile(
                    cfg.getProfileName(), 
                    currentFile.getAbsolutePath(), 
                    cfg.getDatabaseType() != null ? cfg.getDatabaseType().name() : "MULTI"
                );
                
                // Resetting the baseline after a successful write makes hasUnsavedChanges report
                // false until the next edit.
                snapshotCurrentState();
                logger.info("[ACTION] Saved Profile Configuration to existing file: {}", currentFile.getAbsolutePath());
                com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.success("Profile saved successfully to: " + currentFile.getName());
                return true;
            } catch (Exception ex) {
                logger.error("[ACTION] Failed to save profile to file: {}", currentFile.getAbsolutePath(), ex);
                com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.error("Failed to save profile: " + ex.getMessage());
                // The error alert is shown without blocking, and false lets promptSaveIfModified
                // stop the caller from proceeding.
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);
                alert.show();
                return false;
            }
        } else {
            return openSaveProfileDialog();
        }
    }

    public boolean saveProfileAs() {
        return openSaveProfileDialog();
    }

    public void applyProfile(com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig profile, File file) {
        // The file is recorded before the null check in the one-argument overload, so it is
        // updated even when the profile is null.
        setCurrentProfileFile(file);
        applyProfile(profile);
    }

    public void applyProfile(FullProfileConfig profile) {
        // A null profile leaves every view and the baseline unchanged.
        if (profile == null) return;
        logger.info("[ACTION] Applying Profile: '{}' (Engine: {})", profile.getProfileName(), profile.getDatabaseType());
        com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.success(String.format("Loaded Profile: '%s' (%s)", profile.getProfileName(), profile.getDatabaseType()));
        // Load Connections
        connectionView.setProfileName(profile.getProfileName());
        connectionView.applyConfig(
            profile.getSourceConfig(),
            profile.getTargetConfig(),
            profile.getDatabaseType()
        );

        // Load Schema Settings & Selected Objects
        schemaView.applySettings(
            profile.getConflictMode(),
            profile.isCopyStructure(),
            profile.isCopyData(),
            profile.isCopyViews(),
            profile.isCopySequences(),
            profile.isCopyTriggers(),
            profile.isCopyRoutines(),
            profile.getSelectedTableNames(),
            profile.getSelectedViews(),
            profile.getSelectedSequences(),
            profile.getSelectedTriggers(),
            profile.getSelectedRoutines(),
            profile.getExcludeTablePatterns()
        );
        // A profile without a varchar semantics value keeps the schema view's current setting
        // instead of clearing it.
        if (profile.getVarcharSemantics() != null) {
            schemaView.setVarcharSemantics(profile.getVarcharSemantics());
        }

        // Load Rules Criteria Filters
        ruleView.applyProfile(profile.getRuleProfile());

        // Snapshot activation done, return to Step 1
        snapshotCurrentState();
        goToStep(0);
    }

    public void resetToNewProfile() {
        logger.info("[ACTION] Resetting wizard to a new profile");
        com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.action("Wizard reset to new profile configuration.");
        // Reset File State
        setCurrentProfileFile(null);

        // Reset Connection Config tab
        connectionView.setProfileName("");
        connectionView.applyConfig(
            new com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig(),
            new com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig(),
            com.valbetia.dbtools.datasyphon.core.model.DatabaseType.ORACLE
        );

        // Reset Schema wizard defaults
        schemaView.applySettings(
            com.valbetia.dbtools.datasyphon.core.model.ConflictMode.DROP_AND_RECREATE,
            true, // copyStructure
            true, // copyData
            true, // copyViews
            true, // copySequences
            false, // copyTriggers
            true, // copyRoutines
            java.util.Collections.emptyList(),
            ""
        );

        // Reset Rule filters criteria configurations
        ruleView.applyProfile(new FilterRuleProfile());
        
        // The baseline now matches the fresh defaults, so a reset wizard reports no unsaved
        // changes as long as serialization succeeds.
        snapshotCurrentState();
        // Return to start Step 1
        goToStep(0);
    }

    public boolean openSaveProfileDialog() {
        // The config is built first. If a name is then entered in the dialog, only its name is
        // updated, and all other settings stay as captured here.
        FullProfileConfig cfg = buildCurrentProfile();
        
        String profName = connectionView.getProfileName();
        // The name dialog is shown only when the connection view has no real name. An empty answer
        // or a cancel returns false before any file chooser appears.
        if (profName.isBlank() || profName.equals("->")) {
            String defaultPrompt = cfg.getProfileName();
            if (defaultPrompt == null || defaultPrompt.isBlank() || defaultPrompt.equals("->")) {
                defaultPrompt = "New Replication Profile";
            }
            
            TextInputDialog nameDialog = new TextInputDialog(defaultPrompt);
            nameDialog.setTitle(I18n.get("profile.dialog.name.title"));
            nameDialog.setHeaderText(I18n.get("profile.dialog.name.header"));
            nameDialog.setContentText(I18n.get("profile.dialog.name.prompt"));
            com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleDialog(nameDialog);
            
            Optional<String> nameResult = nameDialog.showAndWait();
            
            if (nameResult.isEmpty() || nameResult.get().trim().isEmpty()) {
                return false;
            }
            
            // The trimmed name goes to both the view and the config, so later saves skip this
            // prompt.
            profName = nameResult.get().trim();
            connectionView.setProfileName(profName);
            cfg.setProfileName(profName);
        }
        
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle(I18n.get("profile.save.title"));
        chooser.getExtensionFilters().addAll(
            new javafx.stage.FileChooser.ExtensionFilter("DataSyphon Profile (*.syphon)", "*.syphon"),
            new javafx.stage.FileChooser.ExtensionFilter("XML Files (*.xml)", "*.xml"),
            new javafx.stage.FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
        );
        
        File currentFile = getCurrentProfileFile();
        // The chooser starts in the current file's folder only when that folder still exists.
        if (currentFile != null && currentFile.getParentFile() != null && currentFile.getParentFile().exists()) {
            chooser.setInitialDirectory(currentFile.getParentFile());
        }
        
        // The default file name is the current file's name, else the profile name, else
        // "datasyphon_profile". A trailing .syphon or .xml is removed, ignoring case, so
        // "Prod.SYPHON" becomes "Prod".
        String defaultName = currentFile != null ? currentFile.getName().replaceAll("(?i)\\.(syphon|xml)$", "") :
            (cfg.getProfileName() != null && !cfg.getProfileName().isBlank() ? cfg.getProfileName().replaceAll("(?i)\\.(syphon|xml)$", "") : "datasyphon_profile");
        chooser.setInitialFileName(defaultName);
        
        javafx.stage.Window owner = getScene() != null ? getScene().getWindow() : null;
        File file = chooser.showSaveDialog(owner);
        
        if (file != null) {
            // Final filename cleanup (collapse repeated .syphon extensions, default to .syphon)
            String path = file.getAbsolutePath();
            // Example: "a.syphon.syphon.syphon" becomes "a.syphon". "a" becomes "a.syphon", and
            // "a.xml" is kept. This check is case-sensitive, so "a.XML" becomes "a.XML.syphon".
            while (path.endsWith(".syphon.syphon")) {
                path = path.substring(0, path.length() - ".syphon".length());
            }
            if (!path.endsWith(".syphon") && !path.endsWith(".xml")) {
                path += ".syphon";
            }
            file = new File(path);

            try {
                com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager.saveProfile(cfg, file);
                
                // Add to recent profiles
                com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager.addRecentProfile(
                    cfg.getProfileName(), 
                    file.getAbsolutePath(), 
                    cfg.getDatabaseType() != null ? cfg.getDatabaseType().name() : "MULTI"
                );
                
                // The file and the baseline are updated only after a successful write. On failure,
                // the previous file stays current.
                setCurrentProfileFile(file);
                snapshotCurrentState();
                logger.info("[ACTION] Saved Profile Configuration to file: {}", file.getAbsolutePath());
                com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.success("Saved Profile to: " + file.getName());
                return true;
            } catch (Exception ex) {
                logger.error("[ACTION] Failed to save profile to file: {}", file.getAbsolutePath(), ex);
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);
                alert.show();
                return false;
            }
        }
        // Reached when the user cancels the file chooser. Nothing is written.
        return false;
    }

    public void openManageProfilesDialog() {
        // The manager dialog gets a supplier for the live config and a callback that loads a
        // chosen profile through applyProfile. It needs this pane to be in a scene.
        ProfileManagerDialog.show(
            getScene().getWindow(),
            this::buildCurrentProfile,
            (cfg, f) -> applyProfile(cfg, f)
        );
    }

    // Getters
    public ConnectionView getConnectionView() { return connectionView; }
    public SchemaSelectionView getSchemaView() { return schemaView; }
    public RuleBuilderView getRuleView() { return ruleView; }
    public WorkingSummaryView getSummaryView() { return summaryView; }
    public ExecutionDashboardView getExecutionView() { return executionView; }
    public EndingView getEndingView() { return endingView; }
    public HelpSidePanel getHelpSidePanel() { return helpSidePanel; }
    public GlobalConsoleView getGlobalConsoleView() { return globalConsoleView; }
    /**
     * True only on steps whose layout uses the split pane, that is 1, 2, 3 and 5.
     */
    public boolean isConsoleToggleButtonVisible() { return consoleToggleBtn.isVisible() && consoleToggleBtn.isManaged(); }
    public int getCurrentStep() { return currentStep.get(); }
}
