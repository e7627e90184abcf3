/*
 * Action that moves the onboarding window forward: from the welcome page it opens the slider, and
 * on the slider it shows the next slide.
 */
package de.lanteno.mediatool.onboarding;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class NextSlideAction extends BaseAction
{
	//
	// Fields
	//

	private OnboardingWindow owner;


	//
	// Constructors
	//

	NextSlideAction(final OnboardingWindow owner)
	{

		this.owner = owner;
	}


	//
	// Public Overrides
	//

	@Override
	public void actionPerformed(final ActionEvent e)
	{

		owner.next();
	}
}
