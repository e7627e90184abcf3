/*
 * Batch-level status parsed from one batchStatus element of the tool's output. It adds the batch
 * id and name to the common StatusUpdate fields.
 */
package de.lanteno.apple.batch;

public class BatchStatusUpdate extends StatusUpdate {

	private final String batchId;
	private final String batchName;

	/**
	 * Package-private and created by the output parser, which passes -1 as submission time and 0.0
	 * as time remaining when that attribute is absent.
	 */
	BatchStatusUpdate(BatchStatus status, long submissionTime, double percentComplete, double timeElapsedSeconds, double timeRemainingSeconds, String submittedBy,
		String batchId, String batchName) {
		super(status, submissionTime, percentComplete, timeElapsedSeconds, timeRemainingSeconds, submittedBy);
		this.batchId = batchId;
		this.batchName = batchName;
	}

	public String getBatchId() {
		return batchId;
	}

	public String getBatchName() {
		return batchName;
	}

	@Override
	public String toString() {
		// Any field missing from the parsed line prints as null here.
		return "BatchStatusUpdate [batchID=" + batchId + ", batchName=" + batchName + ", getPercentComplete()=" + getPercentComplete2() + ", getStatus()="
				+ getStatus2() + ", getSubmissionTime()=" + getSubmissionTime2() + ", getSubmittedBy()=" + getSubmittedBy2() + ", getTimeElapsed()=" + getTimeElapsed2()
				+ ", getTimeRemaining()=" + getTimeRemaining2() + "]";
	}

}
