/*
 * Callback that passes each delivered frame to its KeyframeExtractor for publishing and counts the
 * deliveries.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.metadata.CallbackResult;
import de.lanteno.media.components.metadata.CancellableCallback;
import de.lanteno.media.components.metadata.ExtractedFrame;

class KeyframeListener extends CancellableCallback<ExtractedFrame> {
	final KeyframeExtractor worker;

	KeyframeListener(KeyframeExtractor worker) {
		this.worker = worker;
	}

	@Override
	public void deliver(CallbackResult<ExtractedFrame> result) {
		// The frame is published before the count goes up; both happen on the delivering thread.
		worker.publishFrame(result.getValue());
		worker.receivedCount++;
	}
}
