/*
 * Wizard form state for the main welcome screen: a serial number field with an Activate button, an
 * optional user guide link, a hidden offline activation button and a trial panel. show builds the
 * Swing panels lazily on first use and re-adds them to the dialog's content panel on each visit.
 * execute starts a background re-trial signup unless the wizard is returning from
 * LicenseActivationState; in that case it shows that state's last response as validation errors.
 * validate trims, shortens and pattern-checks the entered serial number, and stores the
 * DialogState that getFormData later hands out. A keystroke bound in buildPanels runs
 * ShowOfflineAction2 to reveal the offline button.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.license.License;
import de.lanteno.core.license.LicenseService;
import de.lanteno.core.prefs.PreferenceStore;
import de.lanteno.mediatool.Message;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.mediatool.validation.ValidationResult;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.FxBindings;
import de.lanteno.swing.Grid;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.wizard.PanelBorder;
import de.lanteno.wizard.Step;
import de.lanteno.wizard.StepContext;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomePage extends ValidatingFormState<WelcomeDialog> implements HasSerialNumberFormData {
    public static final String CLASS_NAME = WelcomePage.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(WelcomePage.class);
    private final SwingApplication licenseService;
    private final LicenseService hardwareInfo;
    /**
     * Passed as the serial number argument to signUpForRetrial, and wrapped in the DialogState
     * that validate stores when the target step is not LicenseActivationState.
     */
    private final String licenseKey;
    /**
     * Step name the trial button navigates to; WelcomeDialog chooses it from offlineAllowed.
     */
    private final String trialKey;
    /**
     * A null or empty value from resources means no help button is built.
     */
    private final String userGuideUrl;
    /**
     * Two-way bound to the serial number field, and starts as an empty string; it also drives
     * whether the Activate button is enabled.
     */
    private final Property<String> serialNumberProperty = new SimpleStringProperty("");
    /**
     * Guards buildPanels so the components and key bindings are created only once per page
     * instance.
     */
    private boolean panelsBuilt = false;
    private JPanel trialPanel;
    private JPanel mainPanel;
    /**
     * Package-private so ShowOfflineAction2 can make it visible.
     */
    JButton offlineButton;
    private ValidationResult serialValidator;
    private JButton activateButton;
    private JXTextField serialNumberField;
    /**
     * Null until validate runs; getFormData returns whatever the last validate call stored.
     */
    private DialogState pendingResult;

    WelcomePage(Supplier<License> licenseSupplier, PreferenceStore preferenceStore, SwingApplication licenseService, LicenseService hardwareInfo, String licenseKey, String trialKey) {
        super(CLASS_NAME, "Welcome Dialog", licenseSupplier, preferenceStore);
        this.licenseService = licenseService;
        this.hardwareInfo = hardwareInfo;
        this.licenseKey = licenseKey;
        this.trialKey = trialKey;
        this.userGuideUrl = Resources.getString("de.lanteno.mediatool.userGuide.welcomeDialog");
        // A SUBMIT message leads to the same activation state the Activate button targets.
        this.addTransition(Message.SUBMIT, LicenseActivationState.NAME);
    }

    @Override
    public void execute(StepContext<WelcomeDialog> context, Step<WelcomeDialog> executedStep) {
        WelcomeDialog dialog = context.getOwner();
        // Content and progress are reset first, so the page starts from an empty, idle dialog.
        dialog.clearContent();
        dialog.setProgressVisible(false);
        // Any arrival except a return from LicenseActivationState starts a re-trial signup that
        // may leave this page on its own once the async reply comes in.
        if (!(executedStep instanceof LicenseActivationState)) {
            WelcomeDialog.signUpForRetrial(context, dialog.getHardwareId(), dialog.getHardwareModel(), dialog.getHostname(), this.licenseService.getBuildInfo(), this.licenseKey, this.hardwareInfo, true);
        }

        // Mutually exclusive with the branch above: after a failed activation attempt, the server
        // response is shown in the validation panel instead of retrying a signup.
        if (executedStep instanceof LicenseActivationState) {
            this.showValidationErrors(((LicenseActivationState)executedStep).getLastResponse());
        }

    }

    @Override
    public boolean show(StepContext<WelcomeDialog> context) {
        JPanel contentPanel = context.getOwner().getContentPanel(true);
        // Panels are built on the first visit only; later visits reuse the same components, so
        // typed text survives leaving and returning to the page.
        if (!this.panelsBuilt) {
            this.buildPanels(context);
        }

        // Hidden again on every visit, so the keystroke must be pressed anew each time the page is
        // shown.
        this.offlineButton.setVisible(false);
        contentPanel.add(this.mainPanel, "span, pushy, ay top");
        contentPanel.add(this.trialPanel, "newline, span");
        // Makes Enter trigger the Activate button while this page is shown.
        SwingUtilities.getRootPane(context.getOwner()).setDefaultButton(this.activateButton);
        return true;
    }

    private void buildPanels(StepContext<WelcomeDialog> context) {
        if (this.panelsBuilt) {
            return;
        }

        // Set before any component is created.
        this.panelsBuilt = true;
        // Ctrl+Alt+O or Meta+Alt+O reveals the hidden offline activation button
        InputMap inputMap = context.getOwner().getRootComponent().getInputMap(1);
        // 640 is the Ctrl mask (128) plus the Alt mask (512), 768 is the Meta mask (256) plus the
        // Alt mask, and 79 is the key code for O.
        inputMap.put(KeyStroke.getKeyStroke(79, 640), "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(79, 768), "showOffline");
        // The action keeps a reference to this page so it can reach offlineButton.
        context.getOwner().getRootComponent().getActionMap().put("showOffline", new ShowOfflineAction2(this));
        // Eleven-column grid; the components below skip the first three columns, so content sits
        // to the right.
        this.mainPanel = new JPanel(new MigLayout(Grid.layoutConstraints().insets("" + DpiScaler.scale(30), String.valueOf(Grid.INSET), "" + DpiScaler.scale(25), String.valueOf(Grid.INSET)).alignY("top").fillY(), Grid.columnConstraints(11)));
        JLabel headline = new JLabel("<html>" + Resources.getText("WelcomeDialog.Main.Headline") + "</html>");
        headline.setFont(ButtonFonts.HEADLINE);
        this.mainPanel.add(headline, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog3.GAP_BOTTOM_LARGE);
        JLabel registerText = new JLabel("<html>" + Resources.getText("WelcomeDialog.Main.Register.Text") + "</html>");
        this.mainPanel.add(registerText, "newline, skip 3, span, gapbottom " + LicenseDialog3.GAP_BOTTOM);
        this.serialNumberField = new JXTextField();
        this.serialNumberField.setPrompt(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
        this.serialNumberField.setName("serialNumber");
        this.activateButton = new JButton(Resources.getText("WelcomeDialog.Buttons.Activate"));
        StyleClassUtils.addStyleClasses(this.activateButton, new StyleClass[]{StyleClass.CI_BUTTON, StyleClass.EMPHASIZED, StyleClass.BUTTON_SEGMENT, StyleClass.LAST});
        // Navigating with LicenseActivationState's name as the step selects the branch in validate
        // that checks the serial number.
        this.activateButton.addActionListener((e) -> {
            context.goTo(LicenseActivationState.NAME);
        });
        this.mainPanel.add(this.serialNumberField, "newline, span, skip 3, span, split, gapx 0, wmin " + Grid.minWidth(4));
        this.mainPanel.add(this.activateButton, "gapx 0");
        FxBindings.bindText(this.serialNumberField, this.serialNumberProperty);
        // Enabled whenever the text is non-empty; whitespace-only input still enables the button,
        // and validate then rejects it after trimming.
        FxBindings.bindEnabled((JComponent)this.activateButton, Bindings.createBooleanBinding(() -> !Strings.isNullOrEmpty(this.serialNumberProperty.getValue()), this.serialNumberProperty));
        this.serialValidator = new ValidationResult(this.serialNumberField, null);
        ValidationPanelFactory validationPanelFactory = new ValidationPanelFactory();
        // fields comes from ValidatingFormState; validate clears every entry in it before checking
        // again.
        this.fields.addAll(new ValidationResult[]{this.serialValidator, this.defaultField});
        ValidationPanel validationPanel = validationPanelFactory.newBuilder().withCondition(new SimpleBooleanProperty(false)).withResults(this.fields).build();
        this.mainPanel.add(validationPanel, "newline, skip 3, span");
        boolean showUserGuide = !Strings.isNullOrEmpty(this.userGuideUrl);
        // The offline button below shares this row when the help button exists.
        if (showUserGuide) {
            JButton userGuideButton = new JButton(Resources.getText("WelcomeDialog.Main.Help.Text"), SwingResources.getIcon(IconName.QUESTION_CIRCLE.getIconName(), IconStyle.REGULAR, Theme.SURFACE_COLOR));
            StyleClassUtils.addStyleClasses(userGuideButton, new StyleClass[]{StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS});
            userGuideButton.addActionListener((e) -> {
                // A malformed URL or a failing browse call is only logged with the URL; the page
                // stays as it is.
                try {
                    Desktop.getDesktop().browse(new URI(this.userGuideUrl));
                } catch (Exception ex) {
                    LOGGER.warn("Could not parse and open link {}", this.userGuideUrl);
                }

            });
            this.mainPanel.add(userGuideButton, "newline, skip 3, span, split");
        }

        this.offlineButton = new JButton(Resources.getText("WelcomeDialog.Main.Actions.Offline"), SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.getIconName(), IconStyle.REGULAR, Theme.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(this.offlineButton, new StyleClass[]{StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS});
        this.offlineButton.setVisible(false);
        this.offlineButton.addActionListener((e) -> {
            context.goTo(OfflineActivationFormState.simpleName);
        });
        // With the help button present, the offline button follows it on the same row with a
        // scaled 15-pixel gap; without it, the button starts its own row.
        this.mainPanel.add(this.offlineButton, showUserGuide ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span");
        this.trialPanel = new JPanel(new MigLayout(Grid.layoutConstraints().insets("" + DpiScaler.scale(18), String.valueOf(Grid.INSET), "" + DpiScaler.scale(32), String.valueOf(Grid.INSET)).alignY("top").fillY(), Grid.columnConstraints(11)));
        Color trialColor = Theme.PALETTE[2];
        this.trialPanel.setBackground(trialColor);
        this.trialPanel.setBorder(new PanelBorder(5, 1, true, true));
        String text = Resources.getText("WelcomeDialog.Main.Trial.Text");
        JLabel trialLabel = new JLabel("<html><span style=\"color: #bcbcbc;\">" + text + "</span></html>");
        this.trialPanel.add(trialLabel, "newline, skip 3, span, gapbottom " + LicenseDialog3.GAP_BOTTOM);
        String trialButtonText = Resources.getText("WelcomeDialog.Main.Actions.FreeTrial");
        JButton trialButton = new JButton(trialButtonText);
        StyleClassUtils.addStyleClasses(trialButton, new StyleClass[]{StyleClass.CI_BUTTON, StyleClass.EMPHASIZED});
        trialButton.addActionListener((e) -> {
            // Goes to whichever signup state trialKey names.
            context.goTo(this.trialKey);
        });
        this.trialPanel.add(trialButton, "newline, skip 3, span, split");
        this.panelsBuilt = true;
    }

    @Override
    public boolean validate(StepContext<WelcomeDialog> context, Step<WelcomeDialog> step) {
        // For any other target step, no checks run; the stored result wraps licenseKey and false
        // is returned.
        if (!step.getName().equals(LicenseActivationState.NAME)) {
            this.pendingResult = new DialogState(this.licenseKey);
            return false;
        } else {
            this.fields.forEach(ValidationResult::clear);
            String serialNumber = this.getSerialNumber();
            // An 80-character entry keeps its first 60 characters, and the shortened text is
            // written back through the property into the field.
            if (serialNumber.length() > 60) {
                serialNumber = serialNumber.substring(0, 60);
                this.serialNumberProperty.setValue(serialNumber);
            }

            // Whitespace-only input counts as empty here because getSerialNumber trims; the method
            // warns, focuses the field and returns true.
            if (Strings.isNullOrEmpty(serialNumber)) {
                this.serialValidator.warn(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
                this.serialNumberField.requestFocusInWindow();
                return true;
            } else if (!LicenseSerialPatterns.SERIAL_NUMBER_PATTERN.matcher(serialNumber).matches()) {
                this.serialValidator.warn(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Valid"));
                this.serialNumberField.requestFocusInWindow();
                return true;
            } else {
                // getSerialNumber is read again here, so any shortening above is already applied,
                // for example "  AB-12  " becomes "AB-12".
                this.pendingResult = new DialogState(this.getSerialNumber());
                return false;
            }
        }
    }

    private String getSerialNumber() {
        // Leading and trailing spaces are stripped on every read; the property itself keeps the
        // raw text.
        return ((String)this.serialNumberProperty.getValue()).trim();
    }

    @Override
    public DialogState getFormData() {
        return this.pendingResult;
    }
}
