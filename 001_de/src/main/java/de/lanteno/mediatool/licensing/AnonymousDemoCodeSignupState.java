/*
 * Form state in which the user accepts the EULA before an anonymous demo-code trial is requested.
 * The Swing widgets are built once, on the first entry, and are added to freshly prepared content
 * on each repaint. canExit checks the EULA box on the move to AnonymousDemoCodeActivationState,
 * which then reads isEulaAccepted from this state. Entering from that activation state shows the
 * errors of its rejected response; any other entry first asks the server for a re-trial in the
 * background, which can move the machine to the trial-active page by itself.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing2.SwingApplication;

import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class AnonymousDemoCodeSignupState extends BaseLicenseForm<WelcomeDialog> {
    static final String stateId = AnonymousDemoCodeSignupState.class.getSimpleName();

    private final SwingApplication licenseService;
    private final LicenseManager licenseStore;
    private final String serialNumber;

    /**
     * Guards buildForm so the widgets and the validation list are created once per state instance,
     * however often the state is entered.
     */
    private boolean formBuilt = false;

    private JCheckBox eulaCheckBox;
    private ValidationMessage eulaValidator;

    private FormComponents formPanel;

    private JLabel headlineLabel;
    private JLabel bodyLabel;

    private ValidationPanel signupForm;

    AnonymousDemoCodeSignupState(final Supplier<License> licenseActivationStateAppfactCurrentLicense, final DataStore trialStatus, final SwingApplication licenseService, final LicenseManager licenseStore, final String serialNumber) {
        super(stateId, "Welcome Dialog - Anonymous Demo Code Signup", licenseActivationStateAppfactCurrentLicense, trialStatus);
        this.licenseService = licenseService;
        this.licenseStore = licenseStore;
        this.serialNumber = serialNumber;

        // The OK key leads to the activation state, the left button to license registration and
        // the secondary left button to the demo-code form.
        addTransition(AnalyticsDialog.okKey, AnonymousDemoCodeActivationState.stateId);
        addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);
        addTransition(LicenseDialog.secondaryLeftButtonTransition, DemoCodeFormState.CLASS_NAME);
    }

    @Override
    public void onEnter(StateMachine<WelcomeDialog> machine, State<WelcomeDialog> previous) {
        WelcomeDialog c = machine.getComponent();

        // needsRepaint adds the labels and panels built here, so the form has to exist after the
        // first entry.
        if (!formBuilt) {
            buildForm();
        }

        c.setGlassPaneVisible(false);
        c.showNextAndSecondary(Resources.getText("WelcomeDialog.Buttons.ActivateTrial"));
        c.hideNextButton();
        c.hideSecondaryButtons();
        // The register and demo-code labels are passed through the Actions.Ellipsify format before
        // being set.
        c.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.Register")));
        c.showSecondaryButton(Resources.formatText("Actions.Ellipsify", Resources.getText("WelcomeDialog.Buttons.EnterDemoCode")));

        if (previous instanceof AnonymousDemoCodeActivationState) {
            // Coming back from a rejected activation request; show its errors.
            LicenseKeyResponse lastResponse = ((AnonymousDemoCodeActivationState) previous).getLastResponse();
            showResponseErrors(lastResponse);
        } else {
            // The final true lets a failure the dialog counts as unexpected switch to the
            // no-connection state; a refused re-trial only logs and leaves this form showing.
            WelcomeDialog.requestRetrialSignup(machine, c.getHardwareId(), c.getMachineModel(), licenseService.createWindow(), serialNumber, licenseStore, true);
        }
    }

    @Override
    public boolean needsRepaint(StateMachine<WelcomeDialog> machine) {
        JPanel p = machine.getComponent().prepareContent();

        // Gaps go through DpiScaler so spacing scales with the display; the headline, body, EULA
        // row and validation messages each start a new row in that order.
        p.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + DpiScaler.scale(10));
        p.add(bodyLabel, "newline, skip 3, span 6, ay top, growx, gapbottom " + DpiScaler.scale(20));
        p.add(formPanel.getContainer(), "newline, span");
        p.add(signupForm, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + DpiScaler.scale(10));
        return true;
    }

    boolean isEulaAccepted() {
        return eulaCheckBox.isSelected();
    }

    @Override
    public boolean canExit(StateMachine<WelcomeDialog> machine, State<WelcomeDialog> nextButtonState) {
        // Only a move to the activation state is checked; for any other target this returns false
        // without touching the messages.
        if (!nextButtonState.getName().equals(AnonymousDemoCodeActivationState.stateId)) {
            return false;
        }

        // Old messages are cleared first so a check that now passes leaves no stale error on
        // screen.
        validatedFields.forEach(ValidationMessage::clear);

        // An unchecked box gets an error message and the focus and the method returns true; a
        // checked box falls through to false.
        if (!eulaCheckBox.isSelected()) {
            eulaValidator.error(Resources.getText("WelcomeDialog.TrialSignup.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            return true;
        }

        return false;
    }

    private void buildForm() {
        final ValidationContextFactory contextFactory = new ValidationContextFactory();

        headlineLabel = new JLabel(Resources.getText("WelcomeDialog.AnonymousTrialSignup.Headline"));
        headlineLabel.setFont(ThemeConstants.FONT_LARGE);

        bodyLabel = new JLabel("<html>" + Resources.getText("WelcomeDialog.AnonymousTrialSignup.Text") + "</html>");

        String[] eulaText = Resources.formatText("WelcomeDialog.TrialSignup.Eula", "{link}").split("\\{link}");
        JPanel eulaPane = new JPanel(new MigLayout("insets 0, gap 0"));
        eulaCheckBox = new JCheckBox(eulaText[0]);
        eulaCheckBox.setName("acceptEula");
        eulaPane.add(eulaCheckBox);
        eulaPane.add(LinkPanels.createLink(Resources.getText("WelcomeDialog.TrialSignup.Eula.LinkText"), ServiceUrls.getInstance().eulaUrl()), "gapleft 0");
        // When the marker ends the sentence, split drops the empty trailing part, so the array has
        // one element and no trailing label is added.
        if (eulaText.length > 1) {
            eulaPane.add(new JLabel(eulaText[1]), "gapleft 0");
        }

        formPanel = new FormBuilder().style(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .factory(Resources.getFactory())
                .content(eulaPane)
                .build();

        // The EULA validator is tied to the checkbox; with the inherited general error it makes up
        // the messages the validation panel shows.
        eulaValidator = new ValidationMessage(eulaCheckBox, null);
        validatedFields.addAll(
                eulaValidator,
                generalError
        );
        signupForm = contextFactory.createModule()
                .setUpdating(new SimpleBooleanProperty(false))
                .setMessages(validatedFields)
                .create();

        formBuilt = true;
    }

}
