/*
 * Dialog state that confirms an activated premium trial. On entry it shows the info and next
 * actions, labelled exit and close. On submit it writes a headline and text into the content
 * panel. Its primary button leads to LicenseServiceCheckState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogTransitions;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.mediatool.Resources;
import de.lanteno.statemachine.DialogState;
import de.lanteno.statemachine.StateContext;
import de.lanteno.statemachine.Transition;

import javax.annotation.Nonnull;
import javax.swing.JPanel;

class PremiumTrialActivatedState<C extends LicenseDialog<C>> extends DialogState<C> {
	
	static final String stateName = PremiumTrialActivatedState.class.getSimpleName();
	
	PremiumTrialActivatedState(@Nonnull String buttonTitle) {
		
		super(stateName, buttonTitle);
		// The primary button sends the flow to the license service check, which refreshes the
		// licenses and completes the dialog.
		addTransition(DialogTransitions.primaryButtonTransition, LicenseServiceCheckState.stateName);
		
	}

	@Override
	public void onEnter(StateContext<C> c, Transition<C> transition) {
		
		C a = c.getOwner();
		a.showInfoAndNextAction(Resources.getString("Actions.ExitKyno"), Resources.getString("Actions.Close"));
		
	}
	
	@Override
	public boolean onSubmit(StateContext<C> c) {
		
		C a = c.getOwner();
		JPanel main = a.getContentPanel();
		
		LinkComponents.INSTANCE.addDescription(main,
				Resources.getString("LicenseDialog.PremiumTrialActivated.Headline"),
				Resources.getString("LicenseDialog.PremiumTrialActivated.Text"));
		
		return true;
		
	}

}
