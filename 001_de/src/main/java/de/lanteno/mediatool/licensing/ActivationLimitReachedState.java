/*
 * A licensing dialog page shown when activation is refused because the activation limit is
 * reached. It explains the situation, shows this machine's UDID and adds links to support and the
 * EULA. Its only transition, on the OK key, leads to the state given at construction. needsRepaint
 * rebuilds the page each time on a freshly prepared panel.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;

class ActivationLimitReachedState<C extends LicenseDialog<C>> extends DefaultState<C> {

	/**
	 * Used as this state's name, so every instance of this class shares the same name.
	 */
	static final String simpleName = ActivationLimitReachedState.class.getSimpleName();

	ActivationLimitReachedState(@Nonnull String nextState, @Nonnull String title) {
		super(simpleName, title);

		addTransition(AnalyticsDialog.okKey, nextState);
	}

	@Override
	public void onEnter(StateMachine<C> stateMachine, State<C> oldState) {
		// Shows only the inherited OK button, labelled with the back text; trackScreen hides
		// Cancel and the three extra buttons.
		stateMachine.getComponent().trackScreen(Resources.getText("LicenseDialog.Buttons.Back"));
	}

	@Override
	public boolean needsRepaint(StateMachine<C> stateMachine) {
		var dialog = stateMachine.getComponent();
		var p = dialog.prepareContent();

		String headline = Resources.getText("LicenseDialog.ActivationLimitReachedState.Headline");
		String description = Resources.getText("LicenseDialog.ActivationLimitReachedState.Text");
		LinkPanels.addDescription(p, headline, description, false);

		dialog.addUdidLabel();
		p.add(LinkPanels.createLink(Resources.getText("LicenseDialog.ActivationLimitReachedState.Link"), Resources.getText("Url.Support")), "newline, skip 3, span");
		p.add(LinkPanels.createLink(Resources.getText("LicenseDialog.RegisterForm.Eula.LinkText"), ServiceUrls.getInstance().eulaUrl()), "newline, skip 3, span, ay top, pushy");		
		return true;
	}	

}
