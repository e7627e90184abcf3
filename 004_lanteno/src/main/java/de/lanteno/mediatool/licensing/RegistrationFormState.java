/*
 * Shows the email and EULA form that follows serial number entry, checks that input and hands it
 * on to ActivationState. enter takes the serial number data from the previous state, notes whether
 * the server already verified the customer, builds the components once and arranges the dialog
 * buttons; layoutPanel then places the components. validateInput checks email and EULA before the
 * NEXT transition. getFormState packs serial number, trimmed email and EULA flag into a
 * LabeledToggle, which ActivationState and VerificationState read. When the state is re-entered
 * from ActivationState, the stored server response is shown on the fields.
 */
package de.lanteno.mediatool.licensing;

import static de.lanteno.mediatool.Resources.getBundle;
import static de.lanteno.mediatool.Resources.getString;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.Pair;
import de.lanteno.mediatool.TransitionKeys;
import de.lanteno.mediatool.util.EmailValidator;
import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.mediatool.validation.ValidationBar;
import de.lanteno.mediatool.validation.ValidationBuilder;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormField;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.form.FormPanel;

import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXTextField;

/**
 * Register form entry.
 */
class RegistrationFormState<C extends LicenseDialog<C>> extends BaseFormState<C> implements SerialNumberFormState {

    static final String STATE_NAME = RegistrationFormState.class.getSimpleName();
    /**
     * Target of the secondary button transition; when null, no such transition exists and enter
     * lays out the buttons differently.
     */
    @Nullable
    private final String cancelTarget;
    /**
     * Guards initComponents so that components and validators are created on the first enter only.
     */
    private boolean initialized = false;
    private JLabel headlineLabel;
    private JLabel bodyLabel;
    private JXTextField emailField;
    private FieldValidator emailValidator;
    private JCheckBox eulaCheckBox;
    private FieldValidator eulaValidator;
    private ValidationBar buttonBar;

    private FormPanel formPanel;
    private SerialNumberData serialNumberData;
    /**
     * Becomes true when the state is entered from a SerialNumberSubmitState whose response marks
     * the customer as verified; nothing in this class sets it back to false.
     */
    private boolean customerVerified = false;

    RegistrationFormState(
            @Nonnull final Supplier<License> licenseStateSupplier,
            @Nonnull final DataStore preferences,
            @Nullable String cancelTarget,
            @Nonnull String password) {
        super(STATE_NAME, password, licenseStateSupplier, preferences);

        this.cancelTarget = cancelTarget;

        addTransition(TransitionKeys.NEXT, ActivationState.STATE_NAME);
        if (cancelTarget != null) {
            addTransition(LicenseDialog.secondaryButtonTransition, cancelTarget);
        }
    }

    @Override
    public LabeledToggle getFormState() {
        // Builds a new object on each call from the current field values. It needs enter and
        // initComponents to have run first, because it reads serialNumberData and the Swing
        // fields.
        return new LabeledToggle(serialNumberData.getSerialNumber(), getEmail2(), isEulaAccepted());
    }

    @Override
    public SerialNumberData getFormData() {
        return serialNumberData;
    }

    @Override
    public void enter(StateContext<C> context, State<C> previous) {
        Preconditions.checkArgument(previous instanceof HasSerialNumberFormData,
                "Previous state must be HasSerialNumberFormData");
        // Kept so getFormState can pass the serial number on to ActivationState.
        this.serialNumberData = ((HasSerialNumberFormData) previous).getFormData();

        if (previous instanceof SerialNumberSubmitState) {
            LicenseTypeResponse licenseTypeResponse = ((SerialNumberSubmitState) previous).getResponse();
            if (licenseTypeResponse != null && licenseTypeResponse.getCustomerVerified() == Boolean.TRUE) {
                customerVerified = true;
            }
        }
        // The body text and email placeholder chosen from customerVerified are fixed at this first
        // initialization and are not updated on later entries.
        if (!initialized) {
            initComponents(context);
        }

        C dialog = context.getDialog();
        dialog.setBusy(false);
        // The primary button reads Activate for a verified customer and Continue otherwise.
        dialog.showInfoWithButtons(customerVerified ? getString("LicenseDialog.Buttons.Activate")
                : getString("LicenseDialog.Buttons.Continue"));
        if (cancelTarget != null) {
            dialog.showNextButton(getString("Actions.Cancel"));
            dialog.hideInfoAndNextButton();
        } else {
            dialog.showNextWithText(getString("Actions.Cancel"));
            dialog.hideNextButton();
        }
        dialog.hideBackButton();
        dialog.hideSecondaryButtonFully();

        // Covers the input-error path of ActivationState, which returns here after storing its
        // response.
        if (previous instanceof ActivationState) {
            showValidationErrors(((ActivationState) previous).getLastResponse());
        }
    }

    @Override
    public boolean layoutPanel(StateContext<C> context) {
        final JPanel panel = context.getDialog().getContentPanel();
        panel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog.largeGap);
        panel.add(bodyLabel, "newline, skip 3, span 6, growx, gapbottom " + de.lanteno.swing.util.ScaleHelper.scale(5));
        panel.add(formPanel.getPanel(), "newline, span");
        panel.add(buttonBar, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + de.lanteno.swing.util.ScaleHelper.scale(10));

        // Only the email slot is bound; the other slots are passed as null.
        bindFields(null, emailField, null, null, null);
        return true;
    }

    @Override
    public boolean validateInput(final StateContext<C> context, State<C> fromState) {
        // Checks run only when the given state is named ActivationState; otherwise no error is
        // reported. Returns true when an error was shown and false when the input passed.
        if (!fromState.getName().equals(ActivationState.STATE_NAME)) {
            return false;
        }
        // Clears messages left from an earlier attempt or from showValidationErrors before the new
        // checks run.
        validationFields.forEach(FieldValidator::reset);

        String email = getEmail2();
        String shortened;
        // Input over 100 characters is cut to its first 100 and written back to the field; for
        // example, a 120-character address keeps characters 0 to 99.
        if (email.length() > 100) {
            shortened = email.substring(0, 100);
            emailField.setText(shortened);
            email = shortened;
        }
        // Checks run in the order empty, format, EULA. The first failure shows its message, moves
        // the focus and stops.
        if (Strings.isNullOrEmpty(email)) {
            emailValidator.showError(getString("LicenseDialog.RegisterForm.Email.NotEmpty"));
            emailField.requestFocusInWindow();
            return true;
        }
        if (!EmailValidator.isValid(email)) {
            emailValidator.showWarning(getString("LicenseDialog.RegisterForm.Email.Valid"));
            emailField.requestFocusInWindow();
            return true;
        }
        if (!eulaCheckBox.isSelected()) {
            eulaValidator.showError(getString("LicenseDialog.RegisterForm.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            return true;
        }

        validateFields(null, emailField, null, null, null);
        return false;
    }

    private void initComponents(StateContext<C> context) {
        final ValidationBuilder vb = new ValidationBuilder();
        headlineLabel = new JLabel(getString("LicenseDialog.RegisterForm.Headline"));
        headlineLabel.setFont(ThemeConstants.FONT_HEADLINE);

        final String text = getString(customerVerified ? "LicenseDialog.RegisterForm.CustomerVerified.Text"
                : "LicenseDialog.RegisterForm.Text");
        bodyLabel = new JLabel("<html>" + text + "</html>");
        bodyLabel.setFont(ThemeConstants.FONT_BODY);

        emailField = new JXTextField();
        emailField.setPrompt(getString(customerVerified ? "LicenseDialog.RegisterForm.CustomerVerified.Email.Placeholder"
                : "LicenseDialog.RegisterForm.Email.Placeholder"));
        // This name is the key that showValidationErrors matches against a server error's path.
        emailField.setName("email");

        final JPanel eulaPanel;
        // The dialog supplies the EULA panel and its checkbox as a pair. The panel goes into the
        // form, and validation reads the checkbox.
        final Pair<JPanel, JCheckBox> eulaResult = context.getDialog().createEulaPanel();
        eulaPanel = eulaResult.first;
        eulaCheckBox = eulaResult.second;

        formPanel = new FormBuilder()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .title(getBundle())
                .field("LicenseDialog.RegisterForm.Email", emailField, FieldAlignment.LEFT)
                .into(eulaPanel)
                .build();

        emailValidator = new FieldValidator(emailField,
                formPanel.findField("email").map(FormField::getComponent).orElse(null));
        eulaValidator = new FieldValidator(eulaCheckBox, null);

        // Order matters for showValidationErrors, whose findFirst tries the named fields before
        // errorField.
        validationFields.addAll(emailValidator, eulaValidator, errorField);

        // The bar lists the messages of validationFields, and its enabled state is a fixed false
        // property.
        buttonBar = vb
                .start()
                .enabledWhen(new SimpleBooleanProperty(false))
                .fields(validationFields)
                .build();
        initialized = true;
    }

    /**
     * Trimmed text of the email field; the field must already exist.
     */
    private String getEmail2() {
        return emailField.getText().trim();
    }

    private boolean isEulaAccepted() {
        return eulaCheckBox.isSelected();
    }
}
