/*
 * Terminal welcome dialog state for a trial whose hardware id does not match. Its only transition
 * leads to the registration form, and its content is a headline and text, the dialog's id label
 * and a support link.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.swing.JPanel;

class TrialHardwareIdMismatchState extends DefaultState<WelcomeDialog> {

	static final String stateName = TrialHardwareIdMismatchState.class.getSimpleName();

	TrialHardwareIdMismatchState() {
		super(stateName, "Welcome Dialog - Trial Hardware ID Mismatch");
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
		// This state has no store transition, so the secondary button stays hidden whatever the
		// store flag says.
		dialog.hideSecondaryButton();
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		WelcomeDialog dialog = stateMachine.getComponent();
		JPanel panel = dialog.prepareContent();
		LinkPanels.addDescription(
				panel,
				Resources.getString("WelcomeDialog.TrialHardwareIdMismatch.Headline"),
				Resources.getString("WelcomeDialog.TrialHardwareIdMismatch.Text"),
				false);
		
		dialog.addUdidLabel();
		// pushy and ay top let the link take the remaining height, so the content stays at the
		// top.
		panel.add(LinkPanels.createLink(Resources.getString("WelcomeDialog.TrialHardwareIdMismatch.Link"), Resources.getString("Url.Support")), "newline, skip 3, span, ay top, pushy");

		return true;
	}
}
