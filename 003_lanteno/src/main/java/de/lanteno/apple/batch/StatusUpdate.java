/*
 * Common fields of a parsed status line, shared by job and batch updates and fixed at
 * construction.
 */
package de.lanteno.apple.batch;

public abstract class StatusUpdate {

	private final BatchStatus status;
	/**
	 * Stored as the tool reports it; BatchMonitor truncates it into whole progress ticks.
	 */
	private final double percentComplete;
	private final double timeElapsedSeconds;
	/**
	 * 0.0 when the line carries no time remaining.
	 */
	private final double timeRemainingSeconds;
	/**
	 * The output parser sets -1 here.
	 */
	private final long submissionTime;
	/**
	 * Read from the sentBy attribute; null when that attribute is absent.
	 */
	private final String submittedBy;

	StatusUpdate(BatchStatus status, long submissionTime, double percentComplete, double timeElapsedSeconds, double timeRemainingSeconds, String submittedBy) {
		super();
		this.status = status;
		this.submissionTime = submissionTime;
		this.percentComplete = percentComplete;
		this.timeElapsedSeconds = timeElapsedSeconds;
		this.timeRemainingSeconds = timeRemainingSeconds;
		this.submittedBy = submittedBy;
	}

	public BatchStatus getStatus2() {
		return status;
	}

	public double getPercentComplete2() {
		return percentComplete;
	}

	public double getTimeElapsed2() {
		return timeElapsedSeconds;
	}

	public double getTimeRemaining2() {
		return timeRemainingSeconds;
	}

	public long getSubmissionTime2() {
		return submissionTime;
	}

	public String getSubmittedBy2() {
		return submittedBy;
	}
}
