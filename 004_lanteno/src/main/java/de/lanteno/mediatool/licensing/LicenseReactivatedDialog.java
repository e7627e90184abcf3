/*
 * Root state of the welcome dialog that confirms a reactivated license. initDialog shows a single
 * confirm button with the continue-using label, and buildPanel adds a localized headline and text
 * to the content panel, then returns true.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Widgets.LinkComponents;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.statemachine.StateMachine;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LicenseReactivatedDialog extends DefaultState<WelcomeDialog> {

	static final String NAME = LicenseReactivatedDialog.class.getSimpleName();

	LicenseReactivatedDialog(@Nonnull String title) {
		super(NAME, title);
		// Marks the state as a root in its state machine; the title is supplied by the caller.
		setRoot(true);		
	}

	@Override
	public void initDialog(@Nonnull StateMachine<WelcomeDialog> holder, @Nullable State<WelcomeDialog> previousState) {
		holder.getComponent().showConfirmButton(Resources.getString("WelcomeDialog.Buttons.ContinueUsing"));
	}

	@Override
	public boolean buildPanel(@Nonnull StateMachine<WelcomeDialog> holder) {
		LinkComponents.addDescription(holder.getComponent().getContentPanel(), Resources.getString("WelcomeDialog.LicenseReactivated.Headline"), Resources.getString("WelcomeDialog.LicenseReactivated.Text"));
		return true;
	}
}
