/*
 * Result of one status poll run, built from the tool's exit status.
 */
package de.lanteno.apple.batch;

import de.lanteno.process.ProcessResult;

public class StatusPollRun extends ProcessResult {

	StatusPollRun(int exitStatus) {
		super(exitStatus);
	}

}
