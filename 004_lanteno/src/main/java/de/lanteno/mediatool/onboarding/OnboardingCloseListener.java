package de.lanteno.mediatool.onboarding;

import de.lanteno.mediatool.MediaTool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stores the running version as the last onboarding version once the onboarding window is closed,
 * so that {@link GettingStartedAction} does not open it again.
 */
class OnboardingCloseListener extends WindowAdapter
{
	private final GettingStartedAction action;


	OnboardingCloseListener(final GettingStartedAction action)
	{
		this.action = action;
	}


	@Override
	public void windowClosed(final WindowEvent e)
	{
		action.setLastOnboardingVersion(MediaTool.version);
	}
}
