/*
 * Form step for a partner-code trial where the user has not yet entered signup details. enter
 * takes the form data from the previous state, builds the widgets on the first entry only, and
 * resets the dialog's buttons. When it is re-entered from PartnerTrialSignupState, it shows that
 * state's response as validation errors. buildContent lays out the headline, form and validation
 * panel. handleTransition stops on an unchecked EULA box with a warning. PartnerTrialSignupState
 * reads getFormData and isEulaAccepted from this state to build its request, and this state reads
 * getResponse back from it, so data flows both ways between the two.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.base.CacheRecord;
import de.lanteno.core.license.License;
import de.lanteno.core.preferences.PreferenceStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Transitions;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.mediatool.validation.ValidationResult;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.form.Form;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.async.DpiScaler;

import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * User is initiating a trial license via partner code but has not provided signup details.
 * This state asks for customer/registration data to then go to {@link PartnerTrialSignupState}.
 * Data entered by user might have errors, therefore this state is a {@link ValidatingFormState}.
 */
public class AnonymousTrialSignupFormState extends ValidatingFormState<WelcomeDialog> implements HasSerialNumberFormData {

   final static String stateName = AnonymousTrialSignupFormState.class.getSimpleName();

   /**
    * Widgets created once by buildForm and reused on every later entry.
    */
   private JLabel headlineLabel;
   private Form formPanel;
   private JCheckBox eulaCheckBox;
   private ValidationPanel validationBinding;

   /**
    * Validation result bound to the EULA checkbox. handleTransition writes its warning here.
    */
   private ValidationResult eulaGuard;
   /**
    * Replaced on each enter from the previous state and handed out by getFormData.
    */
   private DialogState formData;
   /**
    * Guards buildForm so that it runs only on the first entry.
    */
   private boolean initialized = false;

   AnonymousTrialSignupFormState(Supplier<License> trialSupplier, PreferenceStore preferences, String courseBrochureUrl) {
      super(AnonymousTrialSignupFormState.stateName, "Welcome Dialog - Demo Code Signup", trialSupplier, preferences);
      addTransition(Transitions.NEXT_FOCUS, PartnerTrialSignupState.stateName);
      addTransition(LicenseDialog3.TITLE_KEY, courseBrochureUrl);
   }

   @Override
   public void enter(StateContext<WelcomeDialog> context, State<WelcomeDialog> previous) {
      // Throws IllegalArgumentException unless previous implements HasSerialNumberFormData. A null
      // previous also fails, since instanceof is false for null.
      Preconditions.checkArgument(previous instanceof HasSerialNumberFormData, "Previous state must be HasSerialNumberFormData");
      formData = ((HasSerialNumberFormData) previous).getFormData();

      // Later entries, including the return with server errors, reuse the widgets built the first
      // time.
      if (!initialized) {
         buildForm(context);
      }

      WelcomeDialog dialog = context.getDialog();
      // Clears the busy indicator and sets the button labels and option panels for form input.
      dialog.setBusy(false);
      dialog.setStartTrialText(Resources.getText("WelcomeDialog.Buttons.StartTrial"));
      dialog.setCancelText(Resources.getText("Actions.Cancel"));
      dialog.showOfflineOption();
      dialog.showActivation();
      dialog.showTrialOptions();

      // Partner trial signup state will populate response on error;
      // this state is re-entered with errors to display.
      if (previous instanceof PartnerTrialSignupState) {
         // PartnerTrialSignupState stores the rejected response before it switches back here, so
         // getResponse returns it at this point.
         showValidationErrors(((PartnerTrialSignupState) previous).getResponse());
      }
   }

   @Override
   public boolean buildContent(StateContext<WelcomeDialog> context) {
      JPanel panel = context.getDialog().getPanel();

      // Headline sits after three skipped cells and spans six columns, with a bottom gap before
      // the form row.
      panel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog3.GAP_BOTTOM);
      panel.add(formPanel.getComponent(), "newline, span");

      // Validation messages below the form
      panel.add(validationBinding, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + DpiScaler.scale(10));
      return true;
   }

   @Override
   public boolean handleTransition(StateContext<WelcomeDialog> context, State<WelcomeDialog> previousState) {
      // The EULA check runs only when previousState is named PartnerTrialSignupState. Any other
      // state returns false without touching validation results.
      if (!previousState.getName().equals(PartnerTrialSignupState.stateName)) {
         return false;
      }

      // Clear previous validation messages first, then add custom messages
      fields.forEach(ValidationResult::clear);

      // With the box unchecked, the method posts a warning on eulaGuard, moves focus to the
      // checkbox and returns true. With the box checked it returns false after clearing the old
      // messages.
      if (!eulaCheckBox.isSelected()) {
         eulaGuard.warn(Resources.getText("WelcomeDialog.AnonymousTrialSignupForm.Eula.Agree"));
         eulaCheckBox.requestFocusInWindow();
         return true;
      }

      return false;
   }

   /**
    * PartnerTrialSignupState passes this value as the EULA flag of its activation request.
    */
   boolean isEulaAccepted() {
      return eulaCheckBox.isSelected();
   }

   // Lazy initialization
   private void buildForm(StateContext<WelcomeDialog> context) {
      ValidationPanelFactory factory = new ValidationPanelFactory();
      headlineLabel = new JLabel(Resources.getText("WelcomeDialog.AnonymousTrialSignupForm.Headline"));
      headlineLabel.setFont(ButtonFonts.HEADLINE);

      String introText = "<html>" + Resources.getText("WelcomeDialog.AnonymousTrialSignupForm.Text") + "</html>";
      JLabel introductionLabel = new JLabel(introText);
      introductionLabel.setFont(ButtonFonts.BODY);

      // The dialog's cache record supplies the form container as first and the EULA checkbox as
      // second. The casts throw ClassCastException if it holds other types.
      CacheRecord componentRecord = context.getDialog().getFormComponents();
      JPanel formContainer = (JPanel) componentRecord.first;
      eulaCheckBox = (JCheckBox) componentRecord.second;

      formPanel = new FormBuilder().layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
            .resources(Resources.getFactory())
            .content(formContainer)
            .build();

      eulaGuard = new ValidationResult(eulaCheckBox, null);
      fields.addAll(new ValidationResult[]{eulaGuard, defaultField}); // Default field always last
      validationBinding = factory.newBuilder()
            .visibility(new SimpleBooleanProperty(false))
            .results(fields)
            .build();

      // Set only after every widget exists. If any step above throws, the next enter runs
      // buildForm again.
      initialized = true;
   }

   @Override
   public DialogState getFormData() {
      // The object taken from the previous state on the last enter. It is null before the first
      // enter.
      return formData;
   }
}
