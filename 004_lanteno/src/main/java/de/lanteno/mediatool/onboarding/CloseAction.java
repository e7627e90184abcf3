package de.lanteno.mediatool.onboarding;

import de.lanteno.shortcuts.action.ActionBase;

import java.awt.event.ActionEvent;

/**
 * Bound as "CloseDialog". It closes through close(), so the owner listener is removed.
 */
class CloseAction extends ActionBase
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
