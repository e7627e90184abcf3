/*
 * Toggles loop mode through the registered ToggleLoopModeAction. When looping ends up enabled, it
 * starts playback: the in-to-out binding if the event source's inOutMode client property is true,
 * otherwise plain play when the player is ready.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ToggleLoopModeGroupActionImpl extends CompositePlayerAction implements ToggleLoopModeGroupAction {


	public ToggleLoopModeGroupActionImpl( ) {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.ToggleLoopMode.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {

		ToggleLoopModeAction repeatLoopAction = getRegistered(ToggleLoopModeAction.class);
		repeatLoopAction.actionPerformed(e);
		
		// Any nonzero repeat count counts as enabled, so switching looping off never starts
		// playback.
		if (player.getRepeatCount() != 0) {  // looping has been enabled
			
			boolean inOut = false;
			if (e.getSource() instanceof JComponent) {
				
				Object makeActiveObj = ((JComponent) e.getSource()).getClientProperty("inOutMode");
				// A missing or non-Boolean property means false.
				inOut = makeActiveObj instanceof Boolean && ((Boolean) makeActiveObj).booleanValue(); 
			}
			
			// trigger play if possible
			if (inOut) {
				
				PlayIn2OutBinding action = getRegistered(PlayIn2OutBinding.class);
				action.actionPerformed(e);
			}
			else if (player.isState(PlayerState.READY)) {
				
				PlayAction playAction = getRegistered(PlayAction.class);
				playAction.actionPerformed(e);
			}
		}
	}
	
}
