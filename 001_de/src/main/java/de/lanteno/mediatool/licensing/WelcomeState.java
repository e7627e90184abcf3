package de.lanteno.mediatool.licensing;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.util.function.Supplier;

/**
 * First welcome page without a usable license: OK goes to the trial signup, the left buttons to
 * registration and demo-code entry, cancel quits. Like the expired-trial page it asks once per
 * entry for a re-trial of this serial number.
 */
class WelcomeState extends DefaultState<WelcomeDialog> {

	static final String CLASS_NAME = WelcomeState.class.getSimpleName();

	private final Supplier<License> licenseSupplier;
	private final SwingApplication licenseService;
	private final LicenseManager licenseStore;
	private final String serialNumber;

	WelcomeState(Supplier<License> licenseSupplier, DataStore trialStatus, SwingApplication licenseService, LicenseManager licenseStore, String serialNumber) {
		super(CLASS_NAME, "Welcome Dialog - Welcome");
		this.licenseSupplier = licenseSupplier;
		this.licenseService = licenseService;
		this.licenseStore = licenseStore;
		this.serialNumber = serialNumber;

		addTransition(AnalyticsDialog.okKey, TrialSignupFormState.stateName);
		addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);
		addTransition(LicenseDialog.secondaryLeftButtonTransition, DemoCodeFormState.CLASS_NAME);
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		WelcomeDialog dialog = stateMachine.getComponent();
		dialog.showDualChoice(Resources.getString("WelcomeDialog.Buttons.StartTrial"), Resources.getString("WelcomeDialog.Buttons.Quit"));
		dialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.Register")));
		dialog.showSecondaryButton(Resources.formatText("Actions.Ellipsify", Resources.getString("WelcomeDialog.Buttons.EnterDemoCode")));

		WelcomeDialog.requestRetrialSignup(stateMachine, dialog.getHardwareId(), dialog.getMachineModel(), licenseService.createWindow(), serialNumber, licenseStore, false);
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		// A beta license lands here when it expired or was not accepted; it gets the beta text.
		License license = licenseSupplier.get();
		boolean beta = license != null && license.hasFlag(LicenseType.BETA);
		LinkPanels.addDescription(stateMachine.getComponent().prepareContent(),
				Resources.getString("WelcomeDialog.Welcome.Headline"),
				Resources.getString(beta ? "LicenseDialog.MessageContent.Beta.BetaRequired" : "WelcomeDialog.Welcome.Text"));
		return true;
	}
}
