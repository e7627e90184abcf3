/*
 * Immutable holder for the final status of a finished batch wait.
 */
package de.lanteno.apple.batch;

public class BatchResult {
	private final BatchStatus status;
	
	public BatchResult(BatchStatus status) {
		this.status = status;
	}

	public BatchStatus getStatus()
	{
		return status;
	}
	
}
