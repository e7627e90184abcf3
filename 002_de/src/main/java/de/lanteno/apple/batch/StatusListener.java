/*
 * Callback pair for job and batch updates parsed from status output.
 */
package de.lanteno.apple.batch;

public interface StatusListener {
	void onJobStatus(JobStatusUpdate update);
	void onBatchStatus(BatchStatusUpdate update);
}
