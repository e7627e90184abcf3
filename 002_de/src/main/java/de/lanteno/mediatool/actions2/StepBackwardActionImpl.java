/*
 * Steps the playhead back one frame by making the rate negative for the duration of the step.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

/**
 * Action implementation to allow stepping back the playhead by one frame.
 */
public class StepBackwardActionImpl extends AbstractPlayerAction implements StepBackwardAction {


	public StepBackwardActionImpl() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.StepBackward.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent actionevent) {
		
		float currentRate = player.getRate();
		
		// A rate of zero or above is switched to -1 only for the step and restored afterwards. For
		// example, paused at 0 it steps at -1 and then returns to 0. An already negative rate is
		// kept.
		if (currentRate >= 0) {
			
			player.setRate(-1);
		}
		
		player.step();
		
		if (currentRate >= 0) {
			
			player.setRate(currentRate);
		}
	}
	
}
