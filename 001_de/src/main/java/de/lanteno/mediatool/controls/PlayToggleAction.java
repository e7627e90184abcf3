/*
 * Routes a play-or-pause trigger to one of two sibling actions fetched through getAction. The
 * in-to-out action runs when the source component's inOutMode client property is Boolean true;
 * otherwise the play/pause action runs.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.JComponent;

class PlayToggleAction extends CompositePlayerAction {

	@Inject
	public PlayToggleAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.PlayOrPause.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		boolean inout = false;

		if ( event.getSource() instanceof JComponent ) {
			Object property = ( (JComponent) event.getSource() ).getClientProperty( "inOutMode" );

			// A missing property, a non-Boolean value or a non-component source all count as
			// false.
			inout = property instanceof Boolean && ( (Boolean) property ).booleanValue();
		}

		if ( inout ) {
			getAction( PlayInToOutAction.class ).actionPerformed( event );
		} else {
			getAction( PlayPauseAction.class ).actionPerformed( event );
		}
	}
}
