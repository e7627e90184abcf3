/*
 * Holds a time value and the extracting worker; any click, including a single one, goes through
 * worker.owner.panel to set the player position, so that panel must already exist.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.KeyframeExtractor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import de.lanteno.media.av.time.TimeValue;

/**
 * A click seeks the player to this thumbnail's timestamp.
 */
public class KeyFrameMouseListener extends MouseAdapter {

	final TimeValue frame;
	final KeyframeExtractor worker;

	public KeyFrameMouseListener(KeyframeExtractor worker, TimeValue frame) {
		this.worker = worker;
		this.frame= frame;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		worker.owner.panel.setPlayerPosition(frame);
	}
}
