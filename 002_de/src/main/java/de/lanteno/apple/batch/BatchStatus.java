/*
 * Batch or job states; ProgressReporter treats FAILED and SUCCESSFUL as final.
 */
package de.lanteno.apple.batch;

public enum BatchStatus {
	WAITING,
	PROCESSING,
	SUCCESSFUL,
	FAILED
	
}
