package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.swing.JPanel;

/**
 * Terminal welcome state for a license that was activated on another machine. It offers quit and
 * registration on this machine, and shows this machine's ID for support.
 */
class HardwareIdMismatchState extends DefaultState<WelcomeDialog> {

	static final String CLASS_NAME = HardwareIdMismatchState.class.getSimpleName();

	HardwareIdMismatchState() {
		super(CLASS_NAME, "Welcome Dialog - Hardware ID Mismatch");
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
		WelcomeDialog dialog = stateMachine.getComponent();
		JPanel panel = dialog.prepareContent();
		LinkPanels.addDescription(panel,
				Resources.getString("WelcomeDialog.HardwareIdMismatch.Headline"),
				Resources.getString("WelcomeDialog.HardwareIdMismatch.Text"),
				false);
		dialog.addUdidLabel();
		panel.add(LinkPanels.createLink(Resources.getString("WelcomeDialog.TrialHardwareIdMismatch.Link"), Resources.getString("Url.Support")), "newline, skip 3, span, ay top, pushy");
		return true;
	}
}
