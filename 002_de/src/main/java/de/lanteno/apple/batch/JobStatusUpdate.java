/*
 * Job-level status update parsed from a jobStatus output line. Besides the common StatusUpdate
 * fields it records the batch the job belongs to, the job's id and name, and its priority.
 * ProgressReporter reads its percent complete to advance progress.
 */
package de.lanteno.apple.batch;

import de.lanteno.apple.cluster.Priority;

public class JobStatusUpdate extends StatusUpdate {

	private final String batchId;
	private final String jobId;
	private final String jobName;
	private final Priority priority;
	
	/**
	 * Package-private; StatusLineParser fills it from one line's attributes and matches the
	 * priority by name prefix.
	 */
	JobStatusUpdate(BatchStatus status, long submissionTime,
					double percentComplete, double timeElapsed, double timeRemaining,
					String submittedBy,
					String batchId, String jobId,
					String jobName, Priority priority)
	{
		super(status, submissionTime, percentComplete, timeElapsed, timeRemaining, submittedBy);
		this.batchId = batchId;
		this.jobId = jobId;
		this.jobName = jobName;
		this.priority = priority;
	
	}
	public String getBatchId()
	{
		return batchId;
	}
	public String getJobId()
	{
		return jobId;
	}
	public String getJobName()
	{
		return jobName;
	}
	public Priority getPriority()
	{
		return priority;
	}
	@Override
	public String toString()
	{
		return "JobStatusUpdate [batchID=" + batchId + ", jobID="
				+ jobId + ", jobName=" + jobName + ", priority=" + priority
				+ ", getPercentComplete()=" + getPercentComplete() + ", getStatus()="
				+ getStatus() + ", getSubmissionTime()=" + getSubmissionTime()
				+ ", getSubmittedBy()=" + getSubmittedBy() + ", getTimeElapsed()="
				+ getTimeElapsed() + ", getTimeRemaining()=" + getTimeRemaining() + "]";
	}
	
}
