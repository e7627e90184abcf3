/*
 * Opening page of the Try Premium dialog: it shows a headline and description with an OK and a
 * cancel choice, and the OK key leads to TrialSignupState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

class TryPremiumMainState extends DefaultState<TryPremiumDialog> {
	static final String stateId = TryPremiumMainState.class.getSimpleName();

	TryPremiumMainState() {
		super(stateId, "Try Premium Dialog - Main");

		addTransition(AnalyticsDialog.okKey, TrialSignupState.stateName);
	}

	@Override
	public void onEnter(final StateMachine<TryPremiumDialog> splashDialog, final State<TryPremiumDialog> previousState) {
		splashDialog.getComponent().showDualChoice(Resources.getText("TryPremiumDialog.MainState.OK"), Resources.getText("Actions.Cancel"));
	}

	@Override
	public boolean needsRepaint(final StateMachine<TryPremiumDialog> splashDialog) {
		// The description is added to freshly prepared content on every repaint, and the method
		// returns true on each call.
		LinkPanels.addDescription(splashDialog.getComponent().prepareContent(), Resources.getText("TryPremiumDialog.MainState.Headline"), Resources.getText("TryPremiumDialog.MainState.Text"));
		return true;
	}
}
