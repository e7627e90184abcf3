package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

/**
 * Terminal state after a license or trial was activated. OK closes the dialog; the caller then
 * reads and checks the stored license again.
 */
class GettingStartedState<T extends LicenseDialog<T>> extends DefaultState<T> {

	static final String CLASS_NAME = GettingStartedState.class.getSimpleName();

	GettingStartedState() {
		super(CLASS_NAME, "Welcome Dialog - Getting Started");
		setTerminal(true);
	}

	@Override
	public void onEnter(StateMachine<T> stateMachine, State<T> fromState) {
		LicenseDialog<T> dialog = stateMachine.getComponent();
		dialog.resetButtons();
		dialog.showNextAndSecondary(Resources.getString("WelcomeDialog.Buttons.GetStarted"));
	}

	@Override
	public boolean needsRepaint(StateMachine<T> stateMachine) {
		LinkPanels.addDescription(stateMachine.getComponent().prepareContent(),
				Resources.getString("WelcomeDialog.GettingStarted.Headline"),
				Resources.getString("WelcomeDialog.GettingStarted.Text"));
		return true;
	}
}
