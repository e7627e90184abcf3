/*
 * Passes a fixed five-second value to the player's queueSeek when triggered. Whether that value is
 * taken as a relative jump or as a target is decided by queueSeek. No label is set here, only a
 * description.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings("serial")
class JumpForwardAction extends BasePlayerAction {

	@Inject
	public JumpForwardAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.Jump5SecFoward.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		host.queueSeek( TimeValue.of(5l, TimeBase.SECONDS) );
	}
}
