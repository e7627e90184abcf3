/*
 * Confirmation state shown after a license is activated. On entry it offers an exit choice and a
 * close choice, and each repaint fills the content with a headline and text. Its OK key
 * transitions to LicenseActivatedState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

class LicenseActivatedStep<C extends LicenseDialog<C>> extends DefaultState<C>
{

	static final String NAME = LicenseActivatedStep.class.getSimpleName();

	LicenseActivatedStep()
	{
		super(NAME, "License Dialog - License Activated");
		addTransition(AnalyticsDialog.okKey, LicenseActivatedState.stateName);
	}

	@Override
	public void onEnter(StateMachine<C> sm, State<C> oldState)
	{
		C dialog = sm.getComponent();
		dialog.showDualChoice(Resources.getText("Actions.ExitKyno"),
				Resources.getText("Actions.Close"));
	}

	/**
	 * Rebuilds the description into the freshly prepared content on every repaint and always
	 * requests the repaint.
	 */
	@Override
	public boolean needsRepaint(StateMachine<C> sm)
	{
		LinkPanels.addDescription(sm.getComponent().prepareContent(),
				Resources.getText("LicenseDialog.LicenseActivated.Headline"),
				Resources.getText("LicenseDialog.LicenseActivated.Text"));
		return true;
	}
}
