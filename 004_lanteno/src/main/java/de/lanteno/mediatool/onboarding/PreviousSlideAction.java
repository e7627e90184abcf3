/*
 * Action that moves the onboarding window one slide back by calling its previous method; it has no
 * effect outside the slider.
 */
package de.lanteno.mediatool.onboarding;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class PreviousSlideAction extends BaseAction
{
	//
	// Fields
	//

	private OnboardingWindow owner;


	//
	// Constructors
	//

	PreviousSlideAction(final OnboardingWindow owner)
	{

		this.owner = owner;
	}


	//
	// Public Overrides
	//

	@Override
	public void actionPerformed(final ActionEvent e)
	{

		owner.previous();
	}
}
