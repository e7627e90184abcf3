/*
 * Shows the anonymous trial signup step of the welcome dialog, where the user only has to accept
 * the EULA before submitting. On each enter it takes the serial number data from the previous
 * state, builds its Swing components the first time, and sets up the dialog's buttons. OK leads to
 * TrialSignupSubmitState, which reads isEulaAccepted and getFormData to build its request. When
 * entered back from that submit state, it shows the errors from the submit state's last response.
 * validateInput blocks the move to the submit state while the EULA box is unchecked.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.DialogActions;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.states.State;
import de.lanteno.states.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.form.Form;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.base.Pair;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;

import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AnonymousTrialSignupFormState extends BaseFormState<WelcomeDialog> implements HasSerialNumberFormData {
    /**
     * Class simple name, used as this state's key in transitions from other states such as
     * TrialSignupSubmitState.
     */
    static final String stateName = AnonymousTrialSignupFormState.class.getSimpleName();

    /**
     * Set at the end of initializeComponents. Components are built on the first enter only and
     * reused afterwards, so the checkbox selection survives re-entries.
     */
    private boolean initialized = false;
    private JLabel headlineLabel;

    private Form formPanel;
    private JCheckBox eulaCheckBox;
    private FieldValidator eulaValidator;
    private ValidationPanel trialSwitch;

    /**
     * Serial number data handed over by the previous state in enter; getFormData returns it
     * unchanged.
     */
    private SerialNumberData formData;

    AnonymousTrialSignupFormState(
            Supplier<License> currentLicense,
            DataStore settingsStore,
            String secondaryButtonTransition) {
        super(
                stateName,
                "Welcome Dialog - Demo Code Signup",
                currentLicense,
                settingsStore
        );
        addTransition(DialogActions.OK, TrialSignupSubmitState.stateName);
        // The secondary button goes to whatever state name the caller passed in.
        addTransition(LicenseDialog.secondaryButtonTransition, secondaryButtonTransition);
    }

    @Override
    public void enter(StateContext<WelcomeDialog> context, State<WelcomeDialog> previous) {
        // Guava throws IllegalArgumentException here unless the previous state can hand over
        // serial number form data.
        Preconditions.checkArgument(previous instanceof HasSerialNumberFormData, "Previous state must be HasSerialNumberFormData");
        formData = ((HasSerialNumberFormData)previous).getFormData();

        if (!initialized) {
            initializeComponents(context);
        }

        WelcomeDialog dialog = context.getDialog();
        dialog.setBusy(false);
        dialog.setPrimaryButtonText(Resources.getString("WelcomeDialog.Buttons.StartTrial"));
        dialog.setSecondaryButtonText(Resources.getString("Actions.Cancel"));
        dialog.updateButtons();
        dialog.resetContent();
        dialog.refreshContent();

        // Only a return from the submit state carries a server response whose errors are shown
        // here.
        if (previous instanceof TrialSignupSubmitState) {
            showValidationErrors(((TrialSignupSubmitState)previous).getLastResponse());
        }
    }

    @Override
    public boolean layoutPanel(StateContext<WelcomeDialog> context) {
        JPanel panel = context.getDialog().getContentPanel();
        panel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog.largeGap);
        panel.add(formPanel.getPanel(), "newline, span");
        panel.add(trialSwitch, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + DpiScaler.scale(10));
        return true;
    }

    @Override
    public boolean validateInput(StateContext<WelcomeDialog> context, State<WelcomeDialog> sendingState) {
        // Only a move to the submit state is checked; any other target passes with false and
        // leaves existing error messages untouched.
        if (!sendingState.getName().equals(TrialSignupSubmitState.stateName)) {
            return false;
        }

        // Clears earlier messages before checking again, including those of the inherited error
        // field registered in initializeComponents.
        validationFields.forEach(FieldValidator::clear);
        if (!eulaCheckBox.isSelected()) {
            eulaValidator.showError(Resources.getString("WelcomeDialog.AnonymousTrialSignupForm.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            // Returns true only after the EULA error is shown and focus is moved to the checkbox.
            return true;
        }
        return false;
    }

    boolean isEulaAccepted() {
        return eulaCheckBox.isSelected();
    }



    private void initializeComponents(StateContext<WelcomeDialog> context) {
        ValidationPanelFactory switchBuilder = new ValidationPanelFactory();
        headlineLabel = new JLabel(Resources.getString("WelcomeDialog.AnonymousTrialSignupForm.Headline"));
        headlineLabel.setFont(ThemeConstants.HEADLINE_FONT);

        JLabel textLabel = new JLabel("<html>" + Resources.getString("WelcomeDialog.AnonymousTrialSignupForm.Text") + "</html>");
        textLabel.setFont(ThemeConstants.TEXT_FONT);

        // createEulaForm returns a pair: first the EULA panel, second its checkbox, both cast here
        // to their Swing types.
        Pair eulaFormData = context.getDialog().createEulaForm();
        JPanel eulaFormPanel = (JPanel)eulaFormData.first;
        eulaCheckBox = (JCheckBox)eulaFormData.second;

        formPanel = new FormBuilder()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .resources(Resources.getBundle())
                .add(eulaFormPanel)
                .build();

        eulaValidator = new FieldValidator(eulaCheckBox, null);
        // Registers the EULA validator together with the inherited error field, so validateInput
        // can clear both and the validation panel below receives both.
        validationFields.addAll(eulaValidator, errorField);

        // The validation panel gets the shared validator list and a visibility condition built
        // from a fresh property set to false, which nothing in this class changes.
        trialSwitch = switchBuilder
                .builder()
                .visibleWhen((ObservableValue) new SimpleBooleanProperty(false))
                .validators(validationFields)
                .build();

        initialized = true;
    }

    @Override
    public SerialNumberData getFormData() {
        return formData;
    }
}
