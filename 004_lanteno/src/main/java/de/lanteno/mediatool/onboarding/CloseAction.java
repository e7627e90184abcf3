/*
 * Action that closes the onboarding window it was created for by calling that window's close
 * method.
 */
package de.lanteno.mediatool.onboarding;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class CloseAction extends BaseAction
{
	//
	// Fields
	//

	private OnboardingWindow owner;


	//
	// Constructors
	//

	CloseAction(final OnboardingWindow owner)
	{

		this.owner = owner;
	}


	//
	// Public Overrides
	//

	@Override
	public void actionPerformed(final ActionEvent e)
	{

		owner.close();
	}
}
