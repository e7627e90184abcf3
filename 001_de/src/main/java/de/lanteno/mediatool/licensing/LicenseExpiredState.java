package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

/**
 * Terminal welcome state for an expired (non-beta) license. It offers quit and registration of
 * another serial number.
 */
class LicenseExpiredState extends DefaultState<WelcomeDialog> {

	static final String CLASS_NAME = LicenseExpiredState.class.getSimpleName();

	LicenseExpiredState() {
		super(CLASS_NAME, "Welcome Dialog - License Expired");
		setTerminal(true);

		addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		WelcomeDialog dialog = stateMachine.getComponent();
		dialog.clearPreviousAndSecondary();
		dialog.showNextAndPrevious(Resources.getString("WelcomeDialog.Buttons.Quit"));
		dialog.hideNextButton();
		dialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.Register")));
		dialog.hideSecondaryButton();
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		LinkPanels.addDescription(stateMachine.getComponent().prepareContent(),
				Resources.getString("WelcomeDialog.LicenseExpired.Headline"),
				Resources.getString("WelcomeDialog.LicenseExpired.Text"));
		return true;
	}
}
