/*
 * Stores the player's current position as the out point when triggered, with no check against the
 * in point.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings("serial")
class SetOutPointAction extends BasePlayerAction {

	@Inject
	public SetOutPointAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.SetOutPoint.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		host.setOutPoint( host.getCurrentPosition() );
	}
}
