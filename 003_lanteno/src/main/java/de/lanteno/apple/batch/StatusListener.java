/*
 * Callbacks that StatusPollProcess invokes for each parsed job or batch status line.
 */
package de.lanteno.apple.batch;

public interface StatusListener {

	void onJobStatus(JobStatusUpdate jobStatus);

	void onBatchStatus(BatchStatusUpdate batchStatus);

}
