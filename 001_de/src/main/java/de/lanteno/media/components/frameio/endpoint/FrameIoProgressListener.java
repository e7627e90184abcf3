/*
 * Forwards stream-copy progress to an upload task, passing the running total of bytes, not the
 * chunk size, each time a chunk is copied.
 */
package de.lanteno.media.components.frameio.endpoint;

import org.apache.commons.net.io.CopyStreamAdapter;

class FrameIoProgressListener extends CopyStreamAdapter {

	final FrameIoUploadTask task;

	FrameIoProgressListener(FrameIoUploadTask task) {
		this.task = task;
	}
	
	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {

		if(Thread.currentThread().isInterrupted()) {
		}

		task.notifyBytesTransferred(totalBytesTransferred);
	}
	
}
