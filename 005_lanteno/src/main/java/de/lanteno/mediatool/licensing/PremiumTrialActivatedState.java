/*
 * Confirms that a premium trial was activated. The primary option points to the license info
 * state, onEnter sets the exit and close button labels, and layoutPanel shows an info message in
 * the form panel.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Dialogs;
import de.lanteno.mediatool.FormOptions;
import de.lanteno.mediatool.Resources;
import de.lanteno.state.StateContext;
import de.lanteno.state.Transition;
import de.lanteno.state.State;

import javax.annotation.Nonnull;

class PremiumTrialActivatedState<C extends LicenseDialog3<C>> extends State<C> {

	static final String simpleName = PremiumTrialActivatedState.class.getSimpleName();

	PremiumTrialActivatedState(@Nonnull String title) {
		super(simpleName, title);
		setOption(FormOptions.PRIMARY, LicenseInfoState.simpleName);
	}

	@Override
	public void onEnter(StateContext<C> context, Transition<C> transition) {
		context.getController().setActionButtons(Resources.getText("Actions.ExitKyno"), Resources.getText("Actions.Close"));
	}

	@Override
	public boolean layoutPanel(StateContext<C> context) {
		Dialogs.showInfo(context.getController().getFormPanel(), Resources.getText("LicenseDialog.PremiumTrialActivated.Headline"),
				Resources.getText("LicenseDialog.PremiumTrialActivated.Text"));
		return true;
	}

}
