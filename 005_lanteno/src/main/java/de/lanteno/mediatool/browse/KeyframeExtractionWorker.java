/*
 * Extracts a grid of keyframe thumbnails off the event thread and adds them to a panel as they
 * arrive. doInBackground asks the MediaPanel's processor to extract frames at evenly computed
 * positions, and a KeyframeListener publishes each frame back here. process then decodes every
 * frame into a ThumbnailOverlay with a timecode and a click listener, keeping a progress panel
 * after the last thumbnail until all frames are in. done removes the progress panel and updates
 * the tab listener's stopped and building flags.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.FrameResources;
import de.lanteno.media.av.imaging.FrameImageDecoder;
import de.lanteno.media.av.range.TimeRange;
import de.lanteno.media.av.timecode.MediaValue;
import de.lanteno.media.av.timecode.TimeCodeFormatter;
import de.lanteno.media.components.cache.CacheUtils;
import de.lanteno.media.components.cache.Keyframe;
import de.lanteno.media.components.cache.TransformOptions;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

class KeyframeExtractionWorker extends SwingWorker {

	/**
	 * Touched only in process, so it counts thumbnails actually added to the grid.
	 */
	private int extractedCount;
	private int totalFrames;
	final int gridColumns;
	final int gridRows;
	final TimeRange timeRange;
	final JPanel keyframeGrid;
	final JPanel progressPanel;
	final JPanel containerPanel;
	final KeyframeTabListener tabListener;
	int publishedCount;

	KeyframeExtractionWorker(KeyframeTabListener keyframeTabListener, int gridColumnsp,
			int gridRowsp, TimeRange timeRangep, JPanel keyframeGridp, JPanel progressPanelp,
			JPanel containerPanelp) {
		this.gridColumns = gridColumnsp;
		this.gridRows = gridRowsp;
		this.timeRange = timeRangep;
		this.keyframeGrid = keyframeGridp;
		this.progressPanel = progressPanelp;
		this.containerPanel = containerPanelp;
		this.tabListener = keyframeTabListener;
	}

	protected Void extractKeyframes() {
		// Cells in the grid, e.g. 4 columns by 3 rows gives 12 positions and 12 expected frames.
		totalFrames = gridColumns * gridRows;
		final MediaValue[] keyframePositions = CacheUtils.keyframePositions(totalFrames, timeRange);
		// Stored on the MediaPanel so the tab listener can cancel extraction when the keyframe tab
		// is left.
		tabListener.mediaPanel.keyframeListener = new KeyframeListener(this);
		TransformOptions outputOptions = TransformOptions.builder()
				.size(512, 512)
				.positions(keyframePositions).build();
		tabListener.mediaPanel.mediaProcessor.extractFrames(tabListener.mediaPanel.currentItem, outputOptions,
				tabListener.mediaPanel.keyframeListener);
		return null;
	}

	// lets the frame listener hand keyframes to the event thread
	void publishFrame(Keyframe frame) {
		publish(frame);
	}

	@Override
	protected void process(List chunks) {
		MediaPanel.log.debug("processing {} frames", chunks.size());
		// Taking the progress panel out first lets the new thumbnails go in ahead of it. It is
		// appended again below if more frames are due.
		keyframeGrid.remove(progressPanel);
		for (Object o : chunks) {
			Keyframe keyframeFrame = (Keyframe) o;
			MediaPanel.log.debug("adding keyframe #{} normalized time {}, frame {}", extractedCount,
					keyframeFrame.getNormalizedTime(), keyframeFrame);
			try {
				// The frame's normalized time scaled by the range duration gives the timestamp
				// shown on the thumbnail and used by the click listener.
				MediaValue timeStamp = keyframeFrame.getNormalizedTime().scale(timeRange.getDuration());
				BufferedImage image = new FrameImageDecoder().decode(keyframeFrame.getFrame());
				MediaPanel.log.debug("Extracted image of resolution {}x{}", image.getWidth(),
						image.getHeight());
				ThumbnailOverlay comp = new ThumbnailOverlay(image, TimeCodeFormatter.format(
						timeStamp.value, timeStamp.timeBase),
						tabListener.mediaPanel.settings.getBoolean("useDropFrame"));
				comp.addMouseListener(new KeyframeClickListener(this,timeStamp));
				keyframeGrid.add(comp, "dummy");
				keyframeGrid.validate();
				extractedCount++;
			} finally {
				// The frame is released even if decoding or building the overlay throws.
				FrameResources.release(keyframeFrame.getFrame());
			}
		}
		MediaPanel.log.debug("keyframes extracted: {}", extractedCount);
		// With 12 expected and 5 added so far, the progress panel goes back at the end of the
		// grid.
		if (extractedCount < totalFrames) {
			MediaPanel.log.debug("adding progress bar");
			keyframeGrid.add(progressPanel, "");
		}
		keyframeGrid.validate();
	}

	@Override
	protected void done() {
		MediaPanel.log.debug("keyframe extraction done for {}", tabListener.mediaPanel.currentItem);
		keyframeGrid.remove(progressPanel);
		keyframeGrid.validate();
		containerPanel.validate();
		// stopped becomes true only when extraction was not cancelled, which blocks later
		// rebuilds. A cancelled run leaves it false so reselecting the tab starts over.
		tabListener.stopped = !tabListener.mediaPanel.keyframeListener.isCancelled();
		tabListener.building = false;
	}

	@Override
	protected Object doInBackground() {
		return extractKeyframes();
	}
}
