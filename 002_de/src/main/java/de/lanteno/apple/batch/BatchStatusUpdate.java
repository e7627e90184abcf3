/*
 * Batch-level status update parsed from a batchStatus output line. It adds the batch id and name
 * to the common status fields of StatusUpdate.
 */
package de.lanteno.apple.batch;

public class BatchStatusUpdate extends StatusUpdate
{
	private final String batchId;
	private final String batchName;
	
	/**
	 * Package-private, so updates are built only inside this package, where StatusLineParser
	 * creates them.
	 */
	BatchStatusUpdate(BatchStatus status, long submissionTime,
			double percentComplete, double timeElapsed, double timeRemaining,
			String submittedBy, String batchId, String batchName)
	{
		super(status, submissionTime, percentComplete, timeElapsed, timeRemaining, submittedBy);
		this.batchId = batchId;
		this.batchName = batchName;
	}
	
	public String getBatchId()
	{
		return batchId;
	}

	public String getBatchName()
	{
		return batchName;
	}

	@Override
	public String toString()
	{
		// Lists each field for debug logging.
		return "BatchStatusUpdate [batchID=" + batchId + ", batchName="
				+ batchName + ", getPercentComplete()=" + getPercentComplete()
				+ ", getStatus()=" + getStatus() + ", getSubmissionTime()="
				+ getSubmissionTime() + ", getSubmittedBy()=" + getSubmittedBy()
				+ ", getTimeElapsed()=" + getTimeElapsed()
				+ ", getTimeRemaining()=" + getTimeRemaining() + "]";
	}
	
}
