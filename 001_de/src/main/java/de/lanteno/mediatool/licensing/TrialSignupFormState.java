/*
 * Welcome dialog state holding the trial signup form: name, email, company size, a newsletter
 * opt-in and EULA acceptance. The form is built once on first entry and kept, so typed values and
 * messages survive leaving for the submit state and coming back. canExit checks the input before
 * the submit transition, and TrialSignupSubmitState reads the values through the getters. When the
 * server rejects them, onEnter passes that state's last response to showResponseErrors to mark the
 * offending field.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.util.EmailValidator;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LabeledComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class TrialSignupFormState extends BaseLicenseForm<WelcomeDialog> {

	static final String stateName = TrialSignupFormState.class.getSimpleName();

	/**
	 * Guards buildForm, so components and validators are created and added to validatedFields only
	 * once.
	 */
	private boolean initialized = false;

	private JTextField nameField;
	private ValidationMessage nameValidator;

	private JTextField emailField;
	private ValidationMessage emailValidator;

	private JComboBox<CompanySize> companySizeBox;
	private ValidationMessage companySizeValidator;

	private JCheckBox eulaCheckBox;
	private ValidationMessage eulaValidator;

	private JCheckBox newsletterCheckBox;

	private FormComponents formLayout;
	private JLabel headline;
	private ValidationPanel submitButtonBinding;

	TrialSignupFormState(Supplier<License> licenseSupplier, DataStore dataStore, @Nullable String secondaryLeftButtonTransition) {
		super(stateName, "Welcome Dialog - Trial Signup",  licenseSupplier, dataStore);
		addTransition(AnalyticsDialog.okKey, TrialSignupSubmitState.stateName);
		addTransition(LicenseDialog.secondaryLeftButtonTransition, DemoCodeFormState.CLASS_NAME);
		addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);

		if (secondaryLeftButtonTransition != null) {
			// Optional extra target, wired only when a state name is given.
			addTransition(LicenseDialog.secondaryButtonTransition, secondaryLeftButtonTransition);
		}
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		WelcomeDialog dialog = stateMachine.getComponent();

		if (!initialized) {
			buildForm();
		}

		// Hides the glass pane that the submit state shows while its request runs.
		dialog.setGlassPaneVisible(false);
		dialog.showNextAndSecondary(Resources.getString("WelcomeDialog.Buttons.ActivateTrial"));
		dialog.showNextButton(Resources.getString("Actions.Cancel"));
		dialog.hideSecondaryButtons();
		dialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.Register")));
		dialog.showSecondaryButton(Resources.formatText("Actions.Ellipsify", Resources.getString("WelcomeDialog.Buttons.EnterDemoCode")));

		if (fromState instanceof TrialSignupSubmitState) {
			// Server errors are shown only after a round trip through the submit state; entering
			// from elsewhere leaves the current messages as they are.
			showResponseErrors(((TrialSignupSubmitState)fromState).getLastResponse());
		}
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		JPanel panel = stateMachine.getComponent().prepareContent();
		// The same component instances are re-added to each freshly prepared panel; Swing moves a
		// component when it gets a new parent.
		panel.add(headline, "skip 3, span 6, growx, gapbottom " + DpiScaler.scale(20));
		panel.add(formLayout.getContainer(), "newline, span");
		panel.add(submitButtonBinding, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + DpiScaler.scale(10));
		fillFields(nameField, emailField, companySizeBox);
		return true;
	}

	String getEnteredName() {
		// Trimmed, so a name made only of spaces counts as empty in canExit.
		return nameField.getText().trim();
	}

	String getEnteredEmail() {
		return emailField.getText().trim();
	}

	boolean isSubscribeNewsletter() {
		return newsletterCheckBox.isSelected();
	}

	boolean isEulaAccepted() {
		return eulaCheckBox.isSelected();
	}

	CompanySize getSelectedCompanySize() {
		return (CompanySize) companySizeBox.getSelectedItem();
	}

	@Override
	public boolean canExit(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> toState) {
		// only a transition to the submit state is validated
		if (!toState.getName().equals(TrialSignupSubmitState.stateName)) {
			// Returns false without clearing or setting any message.
			return false;
		}

		// Cleared first, so errors from an earlier attempt or from a server response do not linger
		// next to the new result.
		validatedFields.forEach(ValidationMessage::clear);

		String name = getEnteredName();
		String email = getEnteredEmail();

		// Over-long input is cut and written back into the field. For example, a 75-character name
		// keeps its first 60 characters, and the field shows the cut text.
		if (name.length() > 60) {
			name = name.substring(0, 60);
			nameField.setText(name);
		}

		if (email.length() > 100) {
			email = email.substring(0, 100);
			emailField.setText(email);
		}

		// Checks run in field order and stop at the first failure. That field gets a message and
		// focus, and the method returns true, so only one error shows at a time.
		if (Strings.isNullOrEmpty(name)) {
			nameValidator.error(Resources.getString("WelcomeDialog.TrialSignup.Name.NotEmpty"));
			nameField.requestFocusInWindow();
			return true;
		}

		if (Strings.isNullOrEmpty(email)) {
			emailValidator.error(Resources.getString("WelcomeDialog.TrialSignup.Email.NotEmpty"));
			emailField.requestFocusInWindow();
			return true;
		}

		if (!EmailValidator.isValid(email)) {
			emailValidator.error(Resources.getString("WelcomeDialog.TrialSignup.Email.Valid"));
			emailField.requestFocusInWindow();
			return true;
		}

		if (companySizeBox.getSelectedItem() == null) {
			companySizeValidator.error(Resources.getString("WelcomeDialog.TrialSignup.CompanySize.Select"));
			companySizeBox.requestFocusInWindow();
			return true;
		}

		if (!eulaCheckBox.isSelected()) {
			eulaValidator.error(Resources.getString("WelcomeDialog.TrialSignup.Eula.Agree"));
			eulaCheckBox.requestFocusInWindow();
			return true;
		}

		// Reached only when every check passes, right before returning false.
		saveFields(nameField, emailField, companySizeBox);

		return false;
	}

	private void buildForm() {
		ValidationContextFactory vcf = new ValidationContextFactory();

		headline = new JLabel(Resources.getString("WelcomeDialog.TrialSignup." + "Headline"));
		headline.setFont(ThemeConstants.FONT_LARGE);

		nameField = new JTextField();
		// These component names are matched against server error paths in showResponseErrors and
		// used by findByComponentName below to fetch each field's label; renaming one breaks both
		// lookups.
		nameField.setName("name");

		emailField = new JTextField();
		emailField.setName("email");

		companySizeBox = new JComboBox<>(new SelectableListModel<>(CompanySize.values()));
		companySizeBox.setName("companySize");
		// Shows an empty string for a null item, otherwise the resource text keyed by the
		// constant's name.
		ComboBoxSupport.setLabelFunction(companySizeBox, (CompanySize value) -> value == null ? "" : Resources.getString("CompanySize." + value.name()));

		// eula
		String eulaTemplate = Resources.formatText("WelcomeDialog.TrialSignup.Eula", "{link}");

		String[] splitEula = eulaTemplate.split("\\{link\\}");
		JPanel eulaLinePanel = new JPanel(new MigLayout("insets 0, gap 0"));
		eulaCheckBox = new JCheckBox(splitEula[0]);
		eulaCheckBox.setName("acceptEula");
		eulaLinePanel.add(eulaCheckBox);

		eulaLinePanel.add(
				LinkPanels.createLink(Resources.getString("WelcomeDialog.TrialSignup.Eula.LinkText"), ServiceUrls.getInstance().eulaUrl()),
				"gapleft 0");

		if (splitEula.length > 1) {
			eulaLinePanel.add(new JLabel(splitEula[1]), "gapleft 0");
		}

		newsletterCheckBox = new JCheckBox(Resources.getString("WelcomeDialog.TrialSignup.SignupNewsletter"));
		newsletterCheckBox.setName("subscribeNewsletter");

		formLayout = new FormBuilder()
				.layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
				.resources(Resources.getFactory())
				.field("WelcomeDialog.TrialSignup.Name", nameField, WidthSize.L)
				.field("WelcomeDialog.TrialSignup.Email", emailField, WidthSize.L)
				.field("WelcomeDialog.TrialSignup.CompanySize", companySizeBox, WidthSize.S)
				.checkBoxes(newsletterCheckBox)
				.component(eulaLinePanel)
				.build();

		// A field missing from the form yields a message with a null label.
		nameValidator = new ValidationMessage(nameField, formLayout.findByComponentName("name").map(LabeledComponents::getLabel).orElse(null));
		emailValidator = new ValidationMessage(emailField, formLayout.findByComponentName("email").map(LabeledComponents::getLabel).orElse(null));
		companySizeValidator = new ValidationMessage(companySizeBox, formLayout.findByComponentName("companySize").map(LabeledComponents::getLabel).orElse(null));
		eulaValidator = new ValidationMessage(eulaCheckBox, null);

		// Added in this order with generalError last, so showResponseErrors prefers a field
		// message and keeps generalError as its fallback. The same list also feeds the validation
		// panel below.
		validatedFields.addAll(nameValidator, emailValidator, companySizeValidator, eulaValidator, generalError);

		// The panel gets a fixed false updating property and shows the messages from
		// validatedFields.
		submitButtonBinding = vcf.createModule()
				.setUpdating(new SimpleBooleanProperty(false))
				.setMessages(validatedFields)
				.create();

		initialized = true;
	}
}
