/*
 * Terminal welcome dialog state shown after the trial has ended. It offers Quit, Register and,
 * when the store flag is set, Visit Store, and renders a fixed headline and text. On each entry it
 * asks WelcomeDialog to request a retrial signup.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.license.LicenseManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.swing.JPanel;

class TrialExpiredState extends DefaultState<WelcomeDialog> {

	static final String stateName = TrialExpiredState.class.getSimpleName();

	private final SwingApplication licenseData;
	private final LicenseManager license;
	/**
	 * Passed to the retrial request alongside the dialog's own hardware id, so both values reach
	 * that call.
	 */
	private final String hardwareId;

	private final boolean hasStore;

	TrialExpiredState(SwingApplication licenseData, LicenseManager license, String hardwareId) {
		super(stateName, "Welcome Dialog - Trial Expired");
		this.licenseData = licenseData;
		this.license = license;
		this.hardwareId = hardwareId;
		setTerminal(true);

		hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");

		addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);

		if (hasStore) {
			addTransition(LicenseDialog.secondaryLeftButtonTransition, OpenLinkState.stateId);
		}
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		WelcomeDialog dialog = stateMachine.getComponent();
		// Cleared before the buttons for this state are set up again.
		dialog.clearPreviousAndSecondary();
		dialog.showNextAndPrevious(Resources.getString("WelcomeDialog.Buttons.Quit"));
		dialog.hideNextButton();
		dialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.Register")));

		if (hasStore) {
			dialog.showSecondaryButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.VisitStore")));
		} else {
			dialog.hideSecondaryButton();
		}

		// Runs after the buttons are configured. It receives a window created by the application
		// object, both hardware ids, the machine model, the license manager and a false flag.
		WelcomeDialog.requestRetrialSignup(stateMachine, dialog.getHardwareId(), dialog.getMachineModel(), licenseData.createWindow(), hardwareId, license, false);
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		JPanel panel = stateMachine.getComponent().prepareContent();
		LinkPanels.addDescription(panel, Resources.getString("WelcomeDialog.TrialExpired.Headline"), Resources.getString("WelcomeDialog.TrialExpired.Text"));
		return true;
	}
}
