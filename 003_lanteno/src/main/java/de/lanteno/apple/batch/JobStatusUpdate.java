/*
 * Job-level status parsed from one jobStatus element of the tool's output. Besides the common
 * StatusUpdate fields it carries the batch and job ids, the job name and the priority.
 * BatchMonitor reads its percent complete to drive progress.
 */
package de.lanteno.apple.batch;

import de.lanteno.apple.job.Priority;

public class JobStatusUpdate extends StatusUpdate {

	private final String batchId;
	private final String jobId;
	private final String jobName;
	private final Priority priority;

	/**
	 * Package-private and filled by the output parser, which takes the first Priority name that
	 * the priority text starts with, ignoring case.
	 */
	JobStatusUpdate(BatchStatus status, long submissionTime, double percentComplete, double timeElapsedSeconds, double timeRemainingSeconds, String submittedBy,
		String batchId, String jobID, String jobName, Priority priority) {
		super(status, submissionTime, percentComplete, timeElapsedSeconds, timeRemainingSeconds, submittedBy);
		this.batchId = batchId;
		this.jobId = jobID;
		this.jobName = jobName;
		this.priority = priority;
	}

	public String getBatchId() {
		return batchId;
	}

	public String getJobId() {
		return jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public Priority getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		// A job name or id missing from the line prints as null.
		return "JobStatusUpdate [batchID=" + batchId + ", jobID=" + jobId + ", jobName=" + jobName + ", priority=" + priority + ", getPercentComplete()=" + getPercentComplete2()
				+ ", getStatus()=" + getStatus2() + ", getSubmissionTime()=" + getSubmissionTime2() + ", getSubmittedBy()=" + getSubmittedBy2() + ", getTimeElapsed()=" + getTimeElapsed2()
				+ ", getTimeRemaining()=" + getTimeRemaining2() + "]";
	}

}
