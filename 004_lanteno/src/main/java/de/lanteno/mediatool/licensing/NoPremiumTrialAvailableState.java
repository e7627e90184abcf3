/*
 * Terminal dialog state shown when no premium trial can be granted. On entry it reduces the dialog
 * to a single OK button. On submit it writes a headline and text into the content panel. The
 * primary button follows the transition target given to the constructor.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogTransitions;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.mediatool.Resources;
import de.lanteno.statemachine.DialogState;
import de.lanteno.statemachine.StateContext;
import de.lanteno.statemachine.Transition;
import de.lanteno.swing.SwingResources;

import javax.annotation.Nonnull;
import javax.swing.JPanel;

class NoPremiumTrialAvailableState<C extends LicenseDialog<C>> extends DialogState<C> {
	
	static final String stateName = NoPremiumTrialAvailableState.class.getSimpleName();
	
	NoPremiumTrialAvailableState(@Nonnull String transition, String buttonTitle) {
		
		super(stateName, buttonTitle);
		setTerminal(true);
		// The caller-given transition, which must be non-null, is what the OK button leads to.
		addTransition(DialogTransitions.primaryButtonTransition, transition);
		
	}

	@Override
	public void onEnter(StateContext<C> c, Transition<C> transition) {
		
		C a = c.getOwner();
		// The OK label comes from the shared Swing resources, not from this module's Resources.
		a.showInfoOnly(SwingResources.getString("Actions.OK"));
		
	}
	
	@Override
	public boolean onSubmit(StateContext<C> c) {
		
		C a = c.getOwner();
		JPanel main = a.getContentPanel();

		LinkComponents.INSTANCE.addDescription(main,
				Resources.getString("LicenseDialog.NoPremiumTrialAvailableState.Headline"),
				Resources.getString("LicenseDialog.NoPremiumTrialAvailableState.Text"));
		
		return true;
		
	}

}
