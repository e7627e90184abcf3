/*
 * Adds a marker at the player's current position each time the action fires, built by
 * MarkerBuilder from that one timestamp. The label and the description come from the same text
 * key.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings("serial")
class AddMarkerAction extends BasePlayerAction {

	@Inject
	public AddMarkerAction( PlaybackController player ) {
		super( player );
		setLabel( Resources.getText( "Player.Actions.AddMarker" )  );
		setDescription( Resources.getText( "Player.Actions.AddMarker" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		TimeValue position = host.getCurrentPosition();
		host.addMarker( new MarkerBuilder(position).build() );
	}
}
