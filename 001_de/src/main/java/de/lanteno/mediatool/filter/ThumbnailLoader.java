/*
 * Background worker that asks the panel's media provider for key frames at the given timestamps,
 * using the default thumbnail size and automatic rotation. It routes each result to a
 * FrameResultListener built from this worker, and the listener reads the worker's entry, times and
 * table.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.ThumbnailHelper;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.KeyFrameRequest;

import javax.swing.JTable;
import javax.swing.SwingWorker;

class ThumbnailLoader extends SwingWorker {
	final TimeValue[] frames;
	final KeyframeState entry;
	final TimeValue startTime;
	final TimeValue endTime;
	final JTable table;
	final ThumbnailRenderer renderer;

	ThumbnailLoader(ThumbnailRenderer renderer, TimeValue[] frames, KeyframeState entry,
			TimeValue startTime, TimeValue endTime, JTable table) {
		super();
		this.renderer = renderer;
		this.frames = frames;
		this.entry = entry;
		this.startTime = startTime;
		this.endTime = endTime;
		this.table = table;
	}

	protected Void extractFrames() {

		final KeyFrameRequest request = KeyFrameRequest.forItem(renderer.subclipPanel.metadataSource)
			.setDimension(ThumbnailHelper.DEFAULT_SIZE)
			.setRotationPolicy(Rotation.AUTOMATIC)
			.setTimestamps(frames)
			.build()
		;
		renderer.subclipPanel.mediaProvider.extractKeyFramesAndNotify(
			new FrameResultListener(this),
			request
		);

		// The worker's own result is always null; frames reach the entry only through the
		// listener.
		return null;
	}

	@Override
	protected Object doInBackground() {
		return extractFrames();
	}

}
