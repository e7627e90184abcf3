/*
 * Generic licensing error page that shows the error headline and text. It offers the inherited OK
 * button labelled "try again" and a Cancel button labelled with retryAction. The OK key leads to
 * nextState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.swing.JPanel;

class LicenseErrorState<C extends LicenseDialog<C>> extends DefaultState<C> {

	static String simpleName = LicenseErrorState.class.getSimpleName();

	/**
	 * Shown as the Cancel button's label through showDualChoice; it is not a state name.
	 */
	private final String retryAction;

	LicenseErrorState(String nextState, String title, String retryAction) {
		super(simpleName, title);

		this.retryAction = retryAction;

		addTransition(AnalyticsDialog.okKey, nextState);
	}

	@Override
	public void onEnter(StateMachine<C> stateMachine, State<C> oldState) {
		stateMachine.getComponent().showDualChoice(Resources.getText("LicenseDialog.Buttons.TryAgain"), retryAction);
	}

	@Override
	public boolean needsRepaint(StateMachine<C> stateMachine) {
		JPanel panel = stateMachine.getComponent().prepareContent();

		String headline = Resources.getText("LicenseDialog.Error.Headline");
		String description = Resources.getText("LicenseDialog.Error.Text");
		LinkPanels.addDescription(panel, headline, description);
		return true;
	}	
}
