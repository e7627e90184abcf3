/*
 * Action that queues a seek by a TimeValue of -5 seconds on the host; it sets only a description,
 * no name.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class Jump5SecBackwardAction extends BasePlayerAction {

	@Inject
	public Jump5SecBackwardAction(PlaybackController context) {
		super(context);
		setDescription(Resources.getText("Player.Actions.Jump5SecBackward.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		host.queueSeek(TimeValue.of(-5L, TimeBase.SECONDS));
	}
}
