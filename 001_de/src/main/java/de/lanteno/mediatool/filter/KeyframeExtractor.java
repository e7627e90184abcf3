/*
 * Extracts keyframes for one video stream. In the background, it computes width times height
 * timestamps, stores a new KeyframeListener on the owner's panel and asks the panel's media
 * provider to extract frames and notify that listener. The listener forwards each frame to
 * publishFrame. process then turns each batch into timecoded frame overlays in itemPanel, keeping
 * the progress bar last until every expected frame has been added. done removes the bar and
 * records on the owner whether the run finished.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.KeyFrameMouseListener;
import de.lanteno.mediatool.ThumbnailHelper;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.filter.ImageConverter;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.ExtractedFrame;
import de.lanteno.media.components.metadata.KeyFrameRequest;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Requests keyframes of a video stream in the background and adds the delivered
 * frames to the panel on the EDT as they arrive.
 */
public class KeyframeExtractor extends SwingWorker<Void, ExtractedFrame> {
	/**
	 * The expected number of frames, set in the background step.
	 */
	private int totalFrames;
	/**
	 * Counts the frames actually added to the panel; it changes only in process.
	 */
	private int extractedCount;
	/**
	 * Counts frames delivered to the listener; KeyframeListener raises it, not this class.
	 */
	int receivedCount;
	final int width, height;
	final VideoStream item;
	public final KeyframeTabListener owner;
	final JPanel itemPanel, progressBar;
	
	KeyframeExtractor(KeyframeTabListener owner, int frameWidth, int frameHeight, VideoStream item, JPanel itemPanel, JPanel progressBar) {
		this.owner = owner;
		this.width = frameWidth;
		this.height = frameHeight;
		this.item = item;
		this.itemPanel = itemPanel;
		this.progressBar = progressBar;
	}
    
	protected Void extractKeyframes() {
    	// The product of the two grid values is the number of keyframes requested; for example, 4
    	// and 3 request 12 timestamps.
    	totalFrames = width * height;
		ScaleMode scalePolicy = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
		// Frames are requested within 512 by 512 bounds, using box-fit scaling and automatic
		// rotation.
		int boundsWidth = 512;
		int boundsHeight = 512;
		TimeValue[] timestamps = ThumbnailHelper.createKeyFrames(totalFrames, item);
		// The listener is stored on the panel before the request, so done() can later read its
		// cancelled state through the panel.
		owner.panel.keyframeExtractor = new KeyframeListener(this);
		KeyFrameRequest request =
				KeyFrameRequest.forItem(owner.panel.metadataSource)
				.setDimension(boundsWidth, boundsHeight)
				.setScalingStrategy(scalePolicy)
				.setRotationPolicy(Rotation.AUTOMATIC)
				.setTimestamps(timestamps)
				.build();
		// Frames come back through the stored listener, which passes each one on to publishFrame.
		owner.panel.mediaProvider.extractKeyFramesAndNotify(owner.panel.keyframeExtractor, request);
		return null;
	}
    
	/** Lets the extraction callback, which runs on other threads, hand frames to process(). */
	void publishFrame(ExtractedFrame frame) {
		publish(frame);
	}

	@Override
	protected void process(List<ExtractedFrame> extractedFrames) {
		AVMetaDataPanel.LOG.debug("processing {} frames", extractedFrames.size());
		// The bar is taken out first so new overlays go in ahead of it.
		itemPanel.remove(progressBar);
		for(ExtractedFrame frame : extractedFrames) {
			AVMetaDataPanel.LOG.debug("adding keyframe #{} normalized time {}, frame {}",
					new Object[] { extractedCount, frame.getTimestamp(), frame });
			try {
				// The timestamp is converted to the stream's frame rate, so the timecode is built
				// from ticks at that rate.
				TimeValue time = frame.getTimestamp().convertTo(item.getFrameRate());
				BufferedImage img = new ImageConverter().toImage(frame.getImage());
				AVMetaDataPanel.LOG.debug("Extracted image of resolution {}x{}", img.getWidth(), img.getHeight());
				FrameOverlay overlay = new FrameOverlay(img,
						Timecode.ofTicks(time.timebase, time.ticks),
						owner.panel.settings.getBoolean("useDropFrame"));
				overlay.addMouseListener(new KeyFrameMouseListener(this, time));
				itemPanel.add(overlay, "dummy");
				itemPanel.validate();
				extractedCount++;
			} finally {
				// The frame's image buffer is released whether or not conversion and adding
				// succeeded.
				BufferReleaser.release(frame.getImage());
			}
		}
		AVMetaDataPanel.LOG.debug("keyframes extracted: {}", extractedCount);
		// The bar is put back while frames are still expected. For example, 5 of 12 added keeps
		// it, and 12 of 12 leaves it off.
		if(extractedCount < totalFrames) {
			AVMetaDataPanel.LOG.debug("adding progress bar");
			itemPanel.add(progressBar, "");
		}
		itemPanel.validate();
	}

	/**
	 * Runs on the EDT after doInBackground returns. The owner counts as finished only if the
	 * callback was not cancelled, and its started flag is cleared, so a cancelled extraction starts
	 * again when its tab is shown again.
	 */
	@Override
	protected void done() {
		AVMetaDataPanel.LOG.debug("keyframe extraction done for {}", owner.panel.metadataSource);
		itemPanel.remove(progressBar);
		itemPanel.validate();
		owner.tabPanel.validate();
		// Cancellation is read from the listener that extractKeyframes stored on the panel.
		owner.finished = !owner.panel.keyframeExtractor.isCancelled();
		owner.started = false;
	}

	@Override
	protected Void doInBackground() {
		// Runs on the worker thread and delegates all its work to extractKeyframes.
		return extractKeyframes();
	}
}
