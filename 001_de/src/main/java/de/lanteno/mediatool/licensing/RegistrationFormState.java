/*
 * Registration page where the user enters an e-mail address and a serial number, and accepts the
 * EULA when no customer license is known yet. The Swing components are built on the first entry
 * and reused afterwards, and needsRepaint lays them into the dialog's content panel each time.
 * canExit validates only when the target is LicenseActivationState. It truncates overlong input,
 * checks the fields in a fixed order, marks only the first error and returns true on it; otherwise
 * it saves the e-mail and returns false. LicenseActivationState reads the entered values through
 * getPanel, and its error reply comes back into onEnter through getResponse.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.EmailValidator;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LabeledComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

class RegistrationFormState<T extends LicenseDialog<T>> extends BaseLicenseForm<T> implements PanelProvider {

    static final String stateName = RegistrationFormState.class.getSimpleName();

    /**
     * Supplies the known customer license. A null result means no customer yet, which makes the
     * EULA row visible and required.
     */
    private final Supplier<License> customerSupplier;

    /**
     * Target state for the secondary button. When null, no secondary transition is added and
     * onEnter hides that button.
     */
    @Nullable
    private final String presetValue;
    /**
     * Set at the end of buildForm, so each state instance creates its components only once.
     */
    private boolean formInitialized = false;

    private JLabel headlineLabel;
    private JLabel textLabel;
    private JXTextField emailField;
    private ValidationMessage emailValidator;
    private JXTextField serialField;
    private ValidationMessage serialValidator;
    private JPanel eulaPanel;
    private JCheckBox eulaCheckBox;
    private ValidationMessage eulaValidator;
    private ValidationPanel formBinding;
    private FormComponents formLayout;
    private JButton legacyCodeButton;
    /**
     * Read once from the optional hasStore resource. It both adds the store-link transition and
     * decides whether onEnter shows the previous button.
     */
    private boolean storeAvailable;

    RegistrationFormState(@Nonnull Supplier<License> customerSupplier, @Nonnull DataStore dataStore, @Nullable String presetValue, @Nonnull String titleTag) {
        super(stateName, titleTag, customerSupplier, dataStore);
        this.customerSupplier = customerSupplier;
        this.presetValue = presetValue;
        storeAvailable = Resources.getOptionalBoolean("de.lanteno.mediatool.hasStore");

        // The OK key leads to activation, and canExit guards that move with the validation.
        addTransition(AnalyticsDialog.okKey, LicenseActivationState.stateName);

        if (presetValue != null) {
            addTransition(LicenseDialog.secondaryButtonTransition, presetValue);
        }

        if (storeAvailable) {
            addTransition(LicenseDialog.leftButtonTransition, OpenLinkState.stateId);
        }
    }

    @Override
    public RegistrationFormData getPanel() {
        // Built fresh from the current field text on each call. The EULA counts as accepted when
        // its row is hidden.
        return new RegistrationFormData(getSerialNumber(), getEnteredEmail(), isEulaAccepted());
    }

    @Override
    public void onEnter(StateMachine<T> stateMachine, State<T> previousState) {
        // buildForm needs the state machine because the legacy-code button depends on the dialog
        // and itself triggers a transition.
        if (!formInitialized) {
            buildForm(stateMachine);
        }

        LicenseDialog<T> component = stateMachine.getComponent();
        component.setGlassPaneVisible(false);
        component.showNextAndSecondary(Resources.getText("LicenseDialog.Buttons.Register"));

        if (presetValue != null) {
            component.showNextButton(Resources.getText("Actions.Cancel"));
            component.hidePreviousButton();
        } else {
            component.showNextAndPrevious(Resources.getText("Actions.Cancel"));
            component.hideSecondaryButton();
        }

        // This check runs after the preset branch, so the store setting has the final say on the
        // previous button in both cases.
        if (storeAvailable) {
            component.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.VisitStore")));
        } else {
            component.hidePreviousButton();
        }


        // the EULA only has to be accepted when no customer is known yet
        eulaPanel.setVisible(customerSupplier.get() == null);

        // Coming back from a failed activation shows the server's reply on the form. The raw cast
        // is needed because previousState is a State of T.
        if (previousState instanceof LicenseActivationState) {
            showResponseErrors(((LicenseActivationState) previousState).getResponse());
        }
    }

    @Override
    public boolean needsRepaint(StateMachine<T> stateMachine) {
        JPanel component = stateMachine.getComponent().prepareContent();

        // The skip 3 and span 6 MigLayout constraints place the texts and the validation panel in
        // the same columns. Gaps go through DpiScaler so they grow with display scaling.
        component.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + DpiScaler.scale(3));
        component.add(textLabel, "newline, skip 3, span 6, growx, gapbottom " + DpiScaler.scale(20));
        component.add(formLayout.getContainer(), "newline, span");
        String formConstraints = "newline, skip 3, span 6, growx, gaptop " + DpiScaler.scale(10);
        // The pushy and ay top constraints go on whichever component is added last, either the
        // validation panel or the legacy button, so the spare height lands below it and the
        // content stays at the top.
        if (!stateMachine.getComponent().allowsLegacyLicenseKeys()) {
            formConstraints += ", pushy, ay top";
        }

        component.add(formBinding, formConstraints);

        if (stateMachine.getComponent().allowsLegacyLicenseKeys()) {
            component.add(legacyCodeButton, "newline, skip 3, span 6, pushy, ay top, gaptop " + DpiScaler.scale(10));
        }
        // set focus back to initial field
        fillFields(null, emailField, null);

        return true;
    }

    @Override
    public boolean canExit(StateMachine<T> stateMachine, State<T> toLicenseValidationState) {
        // Any other target leaves without validation and without saving, for example the store
        // link, the preset secondary state or the legacy page.
        if (!toLicenseValidationState.getName().equals(LicenseActivationState.stateName)) {
            return false;
        }

        // Messages from an earlier attempt, including generalError, are cleared so that only this
        // attempt's errors show.
        validatedFields.forEach(ValidationMessage::clear);

        String email = getEnteredEmail();
        String serialNumber = getSerialNumber();

        // Input is capped at 100 e-mail characters and 60 serial characters after trimming. The
        // capped text is written back into the field, so the user sees exactly what is checked.
        if (email.length() > 100) {
            email = email.substring(0, 100);
            emailField.setText(email);
        }

        if (serialNumber.length() > 60) {
            serialNumber = serialNumber.substring(0, 60);
            serialField.setText(serialNumber);
        }

        // The checks run in the order e-mail empty, e-mail format, serial empty, serial format,
        // EULA. For example, a valid e-mail with the serial abc gets only the serial-format
        // message.
        if (Strings.isNullOrEmpty(email)) {
            emailValidator.error(Resources.getText("LicenseDialog.RegisterForm.Email.NotEmpty"));
            emailField.requestFocusInWindow();
            return true;
        }

        if (!EmailValidator.isValid(email)) {
            emailValidator.error(Resources.getText("LicenseDialog.RegisterForm.Email.Valid"));
            emailField.requestFocusInWindow();
            return true;
        }

        if (Strings.isNullOrEmpty(serialNumber)) {
            serialValidator.error(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
            serialField.requestFocusInWindow();
            return true;
        }

        // A serial needs a prefix of 2 to 8 word characters followed by five dash-separated groups
        // of four, so AB12-1A2B-3C4D-5E6F-7A8B-9C0D matches.
        if (!SerialNumberFormat.serialPattern.matcher(serialNumber).matches()) {
            serialValidator.error(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Valid"));
            serialField.requestFocusInWindow();
            return true;
        }

        // The EULA is enforced only while its row is visible, that is, when no customer is known.
        if (eulaPanel.isVisible() && !eulaCheckBox.isSelected()) {
            eulaValidator.error(Resources.getText("LicenseDialog.RegisterForm.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            return true;
        }

        // Only the e-mail is persisted, through the base form's saveFields, and only after every
        // check has passed.
        saveFields(null, emailField, null);
        return false;
    }

    private void buildForm(StateMachine<T> stateMachine) {
        // validation
        ValidationContextFactory validationFactory = new ValidationContextFactory();

        // header
        headlineLabel = new JLabel(Resources.getText("LicenseDialog.RegisterForm.Headline"));
        headlineLabel.setFont(ThemeConstants.FONT_LARGE);
        textLabel = new JLabel("<html>" + Resources.getText("LicenseDialog.RegisterForm.Text") + "</html>");
        textLabel.setFont(ThemeConstants.FONT_REGULAR);

        // fields
        emailField = new JXTextField();
        emailField.setPrompt(Resources.getText("LicenseDialog.RegisterForm.Email.Placeholder"));
        // The component names are what findByComponentName uses below to find each field's label.
        emailField.setName("email");
        serialField = new JXTextField();
        serialField.setPrompt(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
        serialField.setName("serialNumber");
        // formatText places the literal {link} marker into the sentence, and splitting at the
        // marker gives the checkbox text and an optional trailing part. If the marker ends the
        // sentence or is absent, split returns one element and no trailing label is added.
        String[] eulaParts = Resources.formatText("LicenseDialog.RegisterForm.Eula", "{link}").split("\\{link}");
        eulaPanel = new JPanel(new MigLayout("insets 0, gap 0"));
        eulaCheckBox = new JCheckBox(eulaParts[0]);
        eulaCheckBox.setName("acceptEula");
        eulaPanel.add(eulaCheckBox);
        JButton eulaLink = LinkPanels.createLink(Resources.getText("LicenseDialog.RegisterForm.Eula.LinkText"), ServiceUrls.getInstance().eulaUrl());
        eulaPanel.add(eulaLink, "gapleft 0");

        if (eulaParts.length > 1) {
            JLabel explanationLabel = new JLabel(eulaParts[1]);
            eulaPanel.add(explanationLabel, "gapleft 0");
        }

        formLayout = new FormBuilder()
                .withLayout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .withResources(Resources.getFactory())
                .addField("LicenseDialog.RegisterForm.Email", emailField, WidthSize.L)
                .addField("LicenseDialog.RegisterForm.SerialNumber", serialField, WidthSize.L)
                .addRow(eulaPanel)
                .build();

        // The legacy button exists only when legacy keys are allowed. needsRepaint checks the same
        // flag before adding it.
        if (stateMachine.getComponent().allowsLegacyLicenseKeys()) {
            legacyCodeButton = new JButton(Resources.getText("LicenseDialog.RegisterForm.LegacyCode"), SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
            StyleClasses.addStyleClasses(legacyCodeButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
            legacyCodeButton.addActionListener(e -> stateMachine.transitionTo(LegacyLicensePage.NAME));
        }


        // validation
        emailValidator = new ValidationMessage(emailField, formLayout.findByComponentName("email").map(LabeledComponents::getLabel).orElse(null));
        serialValidator = new ValidationMessage(serialField, formLayout.findByComponentName("serialNumber").map(LabeledComponents::getLabel).orElse(null));
        eulaValidator = new ValidationMessage(eulaCheckBox, null);
        // generalError comes from the base form.
        validatedFields.addAll(serialValidator, emailValidator, eulaValidator, generalError);
        // The list passed to setMessages is the same one canExit clears before each validation.
        formBinding = validationFactory.createModule()
                .setUpdating((ObservableValue) new SimpleBooleanProperty(false))
                .setMessages(validatedFields)
                .create();

        formInitialized = true;
    }

    /**
     * Trimmed, so surrounding whitespace never counts toward the length caps or the format checks.
     */
    private String getSerialNumber() {
        return serialField.getText().trim();
    }

    private String getEnteredEmail() {
        return emailField.getText().trim();
    }

    private boolean isEulaAccepted() {
        return !eulaPanel.isVisible() || eulaCheckBox.isSelected();
    }
}
