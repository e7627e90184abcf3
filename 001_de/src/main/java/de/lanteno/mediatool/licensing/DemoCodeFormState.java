/*
 * Shows a demo code field and an EULA checkbox with a link, and checks both before leaving for the
 * activation. On return from a rejected activation, it maps the server's errors onto the fields.
 * The Swing widgets are built on first entry and kept for later entries, so typed text survives a
 * round trip, and needsRepaint places them into the dialog's content each time it is asked. The
 * activation state reads the entered code and EULA flag through the two package getters.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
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

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Form for a demo code and the EULA. OK submits to DemoCodeActivationState, the next button
 * (labelled cancel) returns to the page the dialog opened on.
 */
class DemoCodeFormState extends BaseLicenseForm<WelcomeDialog> {

	static final String CLASS_NAME = DemoCodeFormState.class.getSimpleName();

	/**
	 * Guards buildForm so the widgets and validators are created once; every widget field stays
	 * null until the first onEnter.
	 */
	private boolean initialized = false;

	private JTextField demoCodeField;
	private ValidationMessage demoCodeValidator;

	private JCheckBox eulaCheckBox;
	private ValidationMessage eulaValidator;

	private JLabel headline;
	private FormComponents formLayout;
	private ValidationPanel validationPanel;

	DemoCodeFormState(Supplier<License> licenseSupplier, DataStore dataStore, String backState) {
		super(CLASS_NAME, "Welcome Dialog - Demo Code", licenseSupplier, dataStore);
		addTransition(AnalyticsDialog.okKey, DemoCodeActivationState.CLASS_NAME);
		addTransition(LicenseDialog.secondaryButtonTransition, backState);
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		WelcomeDialog dialog = stateMachine.getComponent();
		if (!initialized) {
			buildForm();
		}

		dialog.setGlassPaneVisible(false);
		dialog.showNextAndSecondary(Resources.getString("WelcomeDialog.Buttons.ActivateTrial"));
		dialog.showNextButton(Resources.getString("Actions.Cancel"));
		dialog.hideSecondaryButtons();
		dialog.hidePreviousButton();
		dialog.hideSecondaryButton();

		// Back from a rejected activation, its errors are shown on the matching fields.
		if (fromState instanceof DemoCodeActivationState) {
			showResponseErrors(((DemoCodeActivationState) fromState).getLastResponse());
		}
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		JPanel panel = stateMachine.getComponent().prepareContent();
		panel.add(headline, "skip 3, span 6, growx, gapbottom " + DpiScaler.scale(20));
		panel.add(formLayout.getContainer(), "newline, span");
		panel.add(validationPanel, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + DpiScaler.scale(10));
		return true;
	}

	String getEnteredDemoCode() {
		// Trimmed, so "  AB12 " is sent as "AB12" and a blank entry counts as empty in canExit.
		return demoCodeField.getText().trim();
	}

	boolean isEulaAccepted() {
		return eulaCheckBox.isSelected();
	}

	@Override
	public boolean canExit(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> toState) {
		// Only the move to the activation is validated.
		if (!toState.getName().equals(DemoCodeActivationState.CLASS_NAME)) {
			return false;
		}

		// Old messages, including the general error from the base form, are cleared before the
		// checks so only the current problem is listed.
		validatedFields.forEach(ValidationMessage::clear);

		// Checks run in order and stop at the first failure: with an empty code and an unticked
		// box, only the code error is shown and focus goes to the code field.
		if (Strings.isNullOrEmpty(getEnteredDemoCode())) {
			demoCodeValidator.error(Resources.getString("WelcomeDialog.DemoCode.NotEmpty"));
			demoCodeField.requestFocusInWindow();
			return true;
		}

		if (!eulaCheckBox.isSelected()) {
			eulaValidator.error(Resources.getString("WelcomeDialog.TrialSignup.Eula.Agree"));
			eulaCheckBox.requestFocusInWindow();
			return true;
		}

		return false;
	}

	private void buildForm() {
		headline = new JLabel(Resources.getString("WelcomeDialog.DemoCode.Headline"));
		headline.setFont(ThemeConstants.FONT_LARGE);

		demoCodeField = new JTextField();
		// Server errors for the serial number are routed to this field by its name.
		demoCodeField.setName("serialNumber");

		// The localised sentence is formatted with a literal {link} marker and split around it.
		// The text before the marker becomes the checkbox label, the link follows, and any text
		// after is added as a label. With no marker, the split yields one part and only the
		// checkbox and link appear.
		String[] splitEula = Resources.formatText("WelcomeDialog.TrialSignup.Eula", "{link}").split("\\{link\\}");
		JPanel eulaLinePanel = new JPanel(new MigLayout("insets 0, gap 0"));
		eulaCheckBox = new JCheckBox(splitEula[0]);
		eulaCheckBox.setName("acceptEula");
		eulaLinePanel.add(eulaCheckBox);
		eulaLinePanel.add(LinkPanels.createLink(Resources.getString("WelcomeDialog.TrialSignup.Eula.LinkText"), ServiceUrls.getInstance().eulaUrl()), "gapleft 0");
		if (splitEula.length > 1) {
			eulaLinePanel.add(new JLabel(splitEula[1]), "gapleft 0");
		}

		formLayout = new FormBuilder()
				.layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
				.resources(Resources.getFactory())
				.field("WelcomeDialog.DemoCode", demoCodeField, WidthSize.L)
				.component(eulaLinePanel)
				.build();

		// Finds the field's form label through the name set above, so the error can mark the label
		// too; without a match the validator gets a null label.
		demoCodeValidator = new ValidationMessage(demoCodeField, formLayout.findByComponentName("serialNumber").map(LabeledComponents::getLabel).orElse(null));
		eulaValidator = new ValidationMessage(eulaCheckBox, null);
		// The same list feeds the validation panel below and the clearing in canExit.
		validatedFields.addAll(demoCodeValidator, eulaValidator, generalError);

		validationPanel = new ValidationContextFactory().createModule()
				.setUpdating(new SimpleBooleanProperty(false))
				.setMessages(validatedFields)
				.create();

		// Set last, so an exception while building leaves the flag false and the form is built
		// again on the next entry.
		initialized = true;
	}
}
