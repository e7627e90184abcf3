/*
 * Steps the playhead forward one frame, making the rate positive for the step when needed.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

/**
 * Action implementation to allow stepping forward the playhead by one frame.
 */
public class StepForwardActionImpl extends AbstractPlayerAction implements StepForwardAction {


	public StepForwardActionImpl() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.StepForward.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent actionevent) {

		float currentRate = player.getRate();

		// A negative rate is switched to 1 only for the step and restored after it. For example,
		// -2 becomes 1 and then goes back to -2. Zero or positive rates are left as they are.
		if (currentRate < 0) {
			player.setRate(1);
		}

		player.step();

		if (currentRate < 0) {
			player.setRate(currentRate);
		}
	}
	
}
