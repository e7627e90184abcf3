/*
 * Stores frames extracted for one subclip into the loader's KeyframeState on the Swing event
 * thread. The first delivered frame becomes the start image; the second becomes the preview image
 * and marks the entry DONE. The table repaints after each frame.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.filter.ImageConverter;
import de.lanteno.media.components.metadata.CallbackResult;
import de.lanteno.media.components.metadata.CancellableCallback;
import de.lanteno.media.components.metadata.ExtractedFrame;
import de.lanteno.media.av.time.TimeValue;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

class FrameResultListener extends CancellableCallback<ExtractedFrame> {
	int count = 0;
	final ThumbnailLoader worker;

	FrameResultListener(ThumbnailLoader worker) {
		super();
		this.worker = worker;
	}

	@Override
	public void deliver(final CallbackResult<ExtractedFrame> result) {
		final KeyframeState entry = worker.entry;
		final TimeValue startTime = worker.startTime;
		final TimeValue endTime = worker.endTime;
		final JTable table = worker.table;

		// count is read and changed only on the event thread, so frames are numbered in the order
		// deliver queued them.
		SwingUtilities.invokeLater(() -> {
			final ExtractedFrame timeFrame = result.getValue();
			try {
				AVMetaDataPanel.LOG.debug("processing result frame {}", timeFrame.getTimestamp());
				final ImageConverter imageConverter = new ImageConverter();
				if (count == 0) {
					AVMetaDataPanel.LOG.debug("got start image {}", timeFrame);
					entry.startFrame = startTime;
					entry.image = imageConverter.toImage(timeFrame.getImage());
				}
				if (count == 1) {
					AVMetaDataPanel.LOG.debug("got end image {}", timeFrame);
					entry.endFrame = endTime;
					entry.previewImage = imageConverter.toImage(timeFrame.getImage());
					entry.state = ThumbState.DONE;
				}
			} finally {
				// Runs even if conversion throws, so each frame advances count and has its buffer
				// released; frames after the second are released unused.
				++count;
				
				BufferReleaser.release(timeFrame.getImage());

			}
			table.repaint();
		});
	}

}
