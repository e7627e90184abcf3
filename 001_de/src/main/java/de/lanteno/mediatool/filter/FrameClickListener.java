package de.lanteno.mediatool.filter;

import de.lanteno.media.av.time.TimeValue;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Moves the panel's player to the time of the keyframe overlay that was clicked.
 */
class FrameClickListener extends MouseAdapter {
	final KeyframeExtractor extractor;
	final TimeValue time;

	FrameClickListener(KeyframeExtractor extractor, TimeValue time) {
		this.extractor = extractor;
		this.time = time;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		extractor.owner.panel.setPlayerPosition(time);
	}
}
