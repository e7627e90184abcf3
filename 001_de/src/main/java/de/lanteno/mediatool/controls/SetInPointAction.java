/*
 * Stores the player's current position as the in point when triggered, with no check against the
 * out point.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings("serial")
class SetInPointAction extends BasePlayerAction {

	@Inject
	public SetInPointAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.SetInPoint.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		host.setInPoint( host.getCurrentPosition() );
	}
}
