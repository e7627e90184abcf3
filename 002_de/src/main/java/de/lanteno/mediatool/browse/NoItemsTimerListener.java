/*
 * Runs when the delay timer fires, on the event dispatch thread as Swing timers do, and shows the
 * no-items label.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NoItemsTimerListener implements ActionListener {
	final NoItemsDelayListener listener;

	NoItemsTimerListener(NoItemsDelayListener delayListener) {
		listener = delayListener;
	}
	@Override
	public void actionPerformed(ActionEvent ev) {
		listener.panel.noItemsLabel.setVisible(true);
	}
}
