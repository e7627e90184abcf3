/*
 * Shows the email and EULA part of the license dialog, checks it when the user moves on to
 * activation, and hands the entered data to the next state. onEnter takes the serial key data from
 * the state before it, builds the Swing components once, and sets up the dialog buttons.
 * beforeLeave checks the input in a fixed order and saves the email. getTrialRequest joins the
 * earlier key with the current field values. When entered back from ActivationState, the form
 * shows the errors from that state's rejected response.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.app.license.License;
import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.base.CacheRecord;
import de.lanteno.core.DialogFlow;
import de.lanteno.core.FlowState;
import de.lanteno.mediatool.DialogActions;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.EmailValidator;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.mediatool.validation.ValidationResult;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.form.Form;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormField;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.util.ScaleUtils;

import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXTextField;

class RegistrationFormState<C extends LicenseDialog3<C>> extends ValidatingFormState<C> implements HasTrialFormData {
    static final String NAME = RegistrationFormState.class.getSimpleName();

    @Nullable
    private final String backState;

    /**
     * Guards buildForm, so components and validators are created on the first entry and reused on
     * every later one.
     */
    private boolean built = false;
    private JLabel headlineLabel;
    private JLabel messageLabel;
    private JXTextField emailField;
    private ValidationResult emailValidator;
    private JCheckBox eulaCheckBox;
    private ValidationResult eulaValidator;
    private ValidationPanel buttonBar;
    private Form formPanel;

    /**
     * Key data taken from the previous state; replaced on every entry.
     */
    private DialogState formData;
    /**
     * Only ever set to true, in onEnter. It picks the button text on every entry, but the message
     * and prompt texts only when buildForm first runs.
     */
    private boolean customerVerified = false;

    RegistrationFormState(@Nonnull Supplier<License> currentLicenseProvider, @Nonnull PreferenceStore preferenceStore,
                          @Nullable String backState, @Nonnull String cancelState) {
        super(NAME, cancelState, currentLicenseProvider, preferenceStore);

        this.backState = backState;

        // NEXT leads to activation. BACK is registered only when a back state exists, which
        // matches onEnter: a Back button in that case, a Cancel button otherwise.
        addTransition(DialogActions.NEXT, ActivationState.NAME);
        if (backState != null) {
            addTransition(LicenseDialog3.BACK, backState);
        }
    }

    @Override
    public RegistrationFormData getTrialRequest() {
        // Built fresh on each call from the stored key and the current field values, so onEnter
        // and buildForm must have run first; getEmail supplies the email trimmed.
        return new RegistrationFormData(formData.getKey(), getEmail(), isEulaAccepted());
    }

    @Override
    public DialogState getFormData() {
        return formData;
    }

    @Override
    public void onEnter(DialogFlow<C> kynoDialog, FlowState<C> previousState) {
        Preconditions.checkArgument(previousState instanceof HasSerialNumberFormData,
                "Previous state must be HasSerialNumberFormData");
        this.formData = ((HasSerialNumberFormData) previousState).getFormData();

        if (previousState instanceof LicenseActivationState) {
            LicenseTypeResponse response = ((LicenseActivationState) previousState).getLastResponse();
            // A null response, or a customerVerified value that is null or false, leaves the flag
            // unchanged.
            if (response != null && response.getCustomerVerified() == Boolean.TRUE) {
                this.customerVerified = true;
            }
        }

        if (!built) {
            buildForm(kynoDialog);
        }

        LicenseDialog3<C> dialog = kynoDialog.getDialog();

        dialog.setBusy(false);
        // Verified customers see Activate and others see Continue; both go to ActivationState
        // through NEXT.
        dialog.setOkButtonText(customerVerified
                ? Resources.getMessage("LicenseDialog.Buttons.Activate")
                : Resources.getMessage("LicenseDialog.Buttons.Continue"));

        if (backState != null) {
            // The back button is labelled Cancel here, even though it moves to backState.
            dialog.setBackButtonText(Resources.getMessage("Actions.Cancel"));
            dialog.showBackButton();
        } else {
            dialog.setCancelButtonText(Resources.getMessage("Actions.Cancel"));
            dialog.showCancelButton();
        }

        dialog.showOkButton();
        dialog.updateButtons();

        if (previousState instanceof ActivationState) {
            // After a failed activation the server's response is shown as field errors; it may be
            // null if ActivationState never stored one.
            showValidationErrors(((ActivationState) previousState).getLicenseKeyResponse());
        }
    }

    @Override
    public boolean buildContent(DialogFlow<C> kynoDialog) {
        JPanel contentPanel = kynoDialog.getDialog().getContentPanel();
        contentPanel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog3.HEADLINE_GAP);
        contentPanel.add(messageLabel, "newline, skip 3, span 6, growx, gapbottom " + ScaleUtils.scale(5));
        contentPanel.add(formPanel.getPanel(), "newline, span");
        contentPanel.add(buttonBar, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + ScaleUtils.scale(10));
        // Refills the email field from earlier stored input; the argument position matches the
        // storeFields call in beforeLeave, with the other slots null.
        restoreFields(null, emailField, null, null, null);
        return true;
    }

    @Override
    public boolean beforeLeave(DialogFlow<C> kynoDialog, FlowState<C> previousState) {
        // Checks run only when the passed state is ActivationState, the NEXT target; for any other
        // state, such as backState, the method returns false without checking.
        if (!previousState.getName().equals(ActivationState.NAME)) {
            return false;
        }

        // Earlier messages are cleared first, so only the outcome of this attempt is shown.
        fields.forEach(ValidationResult::clear);

        String email = getEmail();

        // Truncation comes before validation: a 120-character address is cut to its first 100
        // characters, written back into the field, and then checked in that shortened form.
        if (email.length() > 100) {
            // truncate long emails
            email = email.substring(0, 100);
            emailField.setText(email);
        }

        // getEmail trims, so a field holding only spaces counts as empty and gets a warning rather
        // than an error.
        if (Strings.isNullOrEmpty(email)) {
            emailValidator.warn(Resources.getMessage("LicenseDialog.RegisterForm.Email.NotEmpty"));
            emailField.requestFocusInWindow();
            return true;
        }

        // The checks stop at the first failure, so at most one field is flagged and focused per
        // attempt; true comes back after each failure, false only when all pass.
        if (!EmailValidator.isValid(email)) {
            emailValidator.error(Resources.getMessage("LicenseDialog.RegisterForm.Email.Valid"));
            emailField.requestFocusInWindow();
            return true;
        }

        if (!eulaCheckBox.isSelected()) {
            eulaValidator.warn(Resources.getMessage("LicenseDialog.RegisterForm.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            return true;
        }

        // Only input that passed every check is stored for restoreFields.
        storeFields(null, emailField, null, null, null);

        return false;
    }

    private void buildForm(DialogFlow<C> flow) {
        ValidationPanelFactory validationPanelFactory = new ValidationPanelFactory();

        // Headline
        headlineLabel = new JLabel(Resources.getMessage("LicenseDialog.RegisterForm.Headline"));
        headlineLabel.setFont(ButtonFonts.HEADLINE);

        // Explanation text
        messageLabel = new JLabel("<html>" +
                Resources.getMessage(customerVerified
                        ? "LicenseDialog.RegisterForm.CustomerVerified.Text"
                        : "LicenseDialog.RegisterForm.Text"
                ) +
                "</html>");
        messageLabel.setFont(ButtonFonts.TEXT);

        // Fields
        emailField = new JXTextField();
        emailField.setPrompt(Resources.getMessage(customerVerified
                ? "LicenseDialog.RegisterForm.CustomerVerified.Email.Placeholder"
                : "LicenseDialog.RegisterForm.Email.Placeholder"));
        // This name lets findField below locate the form entry for the email field.
        emailField.setName("email");

        // The dialog supplies the EULA panel together with its checkbox; only the checkbox is
        // kept, for validation and getTrialRequest.
        CacheRecord<JPanel, JCheckBox> eulaMaterials = flow.getDialog().createEulaPanel();
        JPanel eulaPanel = eulaMaterials.first;
        eulaCheckBox = eulaMaterials.second;

        // Form Layout
        formPanel = new FormBuilder()
                .layout(LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .bundle(Resources.getBundle())
                .field("LicenseDialog.RegisterForm.Email", emailField, ColumnWidth.L)
                .add(eulaPanel)
                .build();

        // The email result is linked to the form label found under the name "email". If none is
        // found it gets a null label, as the EULA result always does.
        emailValidator = new ValidationResult(emailField,
                formPanel.findField("email")
                        .map(FormField::getLabel).orElse(null));
        eulaValidator = new ValidationResult(eulaCheckBox, null);
        // defaultField is inherited and registered alongside the two results, so the button bar
        // covers all three.
        fields.addAll(emailValidator, eulaValidator, defaultField);

        // The busy property is a new one set to false and not kept anywhere, so nothing in this
        // class changes it later.
        buttonBar = validationPanelFactory
                .newBuilder()
                .busy(new SimpleBooleanProperty(false))
                .results(fields)
                .build();

        this.built = true;
    }

    private String getEmail() {
        return emailField.getText().trim();
    }

    private boolean isEulaAccepted() {
        return eulaCheckBox.isSelected();
    }

}
