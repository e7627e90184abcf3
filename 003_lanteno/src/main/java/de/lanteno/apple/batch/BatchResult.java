/*
 * Final status that waitForBatch returns: SUCCESSFUL or FAILED.
 */
package de.lanteno.apple.batch;

public class BatchResult {

	private final BatchStatus status;

	public BatchResult(BatchStatus status) {
		this.status = status;
	}

	public BatchStatus getStatus() {
		return status;
	}

}
