/*
 * Passes every frame result from the extraction to its KeyframeExtractionWorker for publishing,
 * and counts how many have been handed over.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.cache.FrameListener;
import de.lanteno.media.components.cache.FrameResult;
import de.lanteno.media.components.cache.Keyframe;

class KeyframeListener extends FrameListener<Keyframe> {

	final KeyframeExtractionWorker task;

	KeyframeListener(KeyframeExtractionWorker taskp) {
		this.task = taskp;
	}
	@Override
	public void onResult(FrameResult<Keyframe> result) {
		task.publishFrame(result.getValue());
		// Counts frames handed over, independent of how many process has added to the grid.
		task.publishedCount++;
	}
}
