package de.lanteno.mediatool.onboarding;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Ties the onboarding window to its owner: it is kept in front when the owner is activated and
 * closed when the owner closes.
 */
class OnboardingWindowListener extends WindowAdapter
{
	//
	// Fields
	//

	private final OnboardingWindow owner;


	//
	// Constructors
	//

	OnboardingWindowListener(final OnboardingWindow owner)
	{
		this.owner = owner;
	}


	//
	// Public
	//

	@Override
	public void windowActivated(final WindowEvent e)
	{
		// Keep the onboarding window in front of its owner.
		owner.toFront();
	}


	@Override
	public void windowClosing(final WindowEvent e)
	{
		// The owner is closing, so close the onboarding window too.
		owner.close();
	}
}
