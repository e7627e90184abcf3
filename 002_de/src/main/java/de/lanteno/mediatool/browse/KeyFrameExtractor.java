/*
 * Builds a grid of key-frame thumbnails away from the event thread. The background step computes
 * evenly spaced timestamps for rowCount × columnCount cells, asks the panel's thumbnail generator
 * for images and publishes each finished request. process then runs on the event thread, turning
 * each request into a clickable ThumbnailOverlay and keeping the progress panel last while frames
 * are still due. done removes the progress panel and sets the TabChangeListener's flags so that
 * extraction is not started again.
 */
package de.lanteno.mediatool.browse;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.MediaBuffers;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.audiomapping.AudioMappingLabels;
import de.lanteno.media.components.metadata.MediaRequest;
import de.lanteno.media.components.metadata.ResultHandler;

class KeyFrameExtractor extends SwingWorker<Void, MediaRequest> {

	final TabChangeListener owner;
	final int rowCount;
	final int columnCount;
	final VideoTrack media;
	final Dimension2 source;
	final JPanel panel;
	final JPanel progressPanel;
	/**
	 * Written in the background step and read in process; it can end up smaller than rowCount ×
	 * columnCount.
	 */
	private int frameCount;
	private int extractedCount;
	private int generatedCount;

	KeyFrameExtractor(TabChangeListener owner, int rowCount, int columnCount, VideoTrack media, Dimension2 source,
			JPanel panel, JPanel progressPanel) {
		this.owner = owner;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.media = media;
		this.source = source;
		this.panel = panel;
		this.progressPanel = progressPanel;
	}

	protected Void extractFrames() {
		this.frameCount = rowCount * columnCount;
		// Spacing in seconds between frames; for example, a getStartTime().getSeconds() value of
		// 60 over a 3 × 4 grid gives 12 frames that are 5 seconds apart.
		double increment = media.getStartTime().getSeconds()
				/ frameCount;

		// the interval may not fall below the track's minimum; fewer frames are taken then
		if (increment < media.getChromaLocation().getRatio().doubleValue()) {
			increment = media.getChromaLocation().getRatio().doubleValue();
			// The count is capped at the seconds value times the chroma location's doubleValue,
			// truncated to int; for example, 2.0 × 25.0 allows at most 50 frames.
			frameCount = Math.min(frameCount, (int)(media.getStartTime().getSeconds()
				* media.getChromaLocation().doubleValue()));
		}

		Timestamp2[] timestamps = new Timestamp2[frameCount];

		TimeBase clock = TimeBase.of(media.getChromaLocation().getRatio());
		AVMetaDataPanel.LOG.debug("generating " + frameCount + " key frames, timebase " + clock + ", interval " + increment + ", size " + source + ", duration " + media.getStartTime().getSeconds());

		for (int i = 0; i < frameCount; ++i) {
			// Frame i sits at i × increment seconds, converted to ticks of clock, so the first
			// frame always uses i = 0.
			timestamps[i] = Timestamp2.ofTicksIn(clock.toTicks(i * increment), clock);
		}

		// Runs once for each generated thumbnail; publish queues the request so that process
		// handles it on the event thread.
		ResultHandler handler = result -> {
			publish(result.getRequest());
			this.generatedCount++;
		};

		// The 512 × 512 box with box-fit keeps each thumbnail's aspect ratio inside that box.
		owner.owner.thumbnailGenerator.generateThumbnails(handler,
				owner.owner.mediaFile, 512, 512, FitMode.BOXFIT_KEEP_ASPECT_RATIO, timestamps);

		return null;
	}

	@Override
	protected void process(List<MediaRequest> chunks) {
		AVMetaDataPanel.LOG.debug("processing {} frames", chunks.size());
		// The progress panel is removed first so new thumbnails append after the ones already
		// shown, and it is added back last if more frames are expected.
		panel.remove(progressPanel);
		for (MediaRequest request : chunks) {
			AVMetaDataPanel.LOG.debug("adding keyframe {}", this.extractedCount);
			try {
				final Timestamp2 frame = request.getFormat().toTimestamp(media.getChromaLocation());
				ThumbnailOverlay thumbnail = new ThumbnailOverlay(new AudioMappingLabels().labelFor(request.getItem()),
					Timecode.between(frame.timebase, frame.ticks),
					owner.owner.preferences.getNode().getBoolean("useDropFrame"));
				thumbnail.addMouseListener(new KeyFrameMouseListener(this, frame, thumbnail));
				panel.add(thumbnail, "dummy");
				panel.validate();
				this.extractedCount ++;
			} finally {
				// The item's buffers are released even when building the overlay throws.
				MediaBuffers.releaseAll(request.getItem());
			}
		}
		AVMetaDataPanel.LOG.debug("keyframes extracted: {}", extractedCount);
		// The progress panel only reappears while fewer thumbnails have arrived than were
		// requested.
		if (this.extractedCount < frameCount) {
			AVMetaDataPanel.LOG.debug("adding progress bar");
			this.panel.add(this.progressPanel, "");
		}
		panel.validate();
	}

	@Override
	protected void done() {
		AVMetaDataPanel.LOG.debug("keyframe extraction done");
		panel.remove(progressPanel);
		panel.validate();
		owner.tabPanel.validate();
		// extractionDone stops TabChangeListener from starting another extraction when the tab is
		// selected again, and clearing extracting ends the in-progress guard.
		owner.extractionDone = true;
		owner.extracting = false;
	}

	@Override
	protected Void doInBackground() {
		return extractFrames();
	}

}
