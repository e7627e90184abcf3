package de.lanteno.mediatool.browse;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import de.lanteno.media.av.common.Timestamp2;

/**
 * A click seeks the player to this thumbnail's timestamp. The label is shown only while the
 * pointer is over the thumbnail.
 */
class KeyFrameMouseListener extends MouseAdapter {

	final Timestamp2 frame;
	final KeyFrameExtractor worker;
	final ThumbnailOverlay thumbnail;

	KeyFrameMouseListener(KeyFrameExtractor worker, Timestamp2 frame, ThumbnailOverlay thumbnail) {
		this.worker = worker;
		this.frame= frame;
		this.thumbnail = thumbnail;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		worker.owner.owner.setPlayerPosition(frame);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		thumbnail.setLabelVisible(true);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		thumbnail.setLabelVisible(false);
	}
}
