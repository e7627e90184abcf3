/*
 * Each time the no-items panel is shown, starts a one-shot 500 ms Swing timer; when it expires,
 * the panel's no-items label becomes visible.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Timer;

class NoItemsDelayListener extends ComponentAdapter {
	final DetailPanel panel;

	NoItemsDelayListener(DetailPanel detailPanel) {
		panel = detailPanel;
	}

	@Override
	public void componentShown(ComponentEvent ev) {
		Timer timer = new Timer(500, new NoItemsTimerListener(this));
		timer.setRepeats(false);
		timer.start();
	}

}
