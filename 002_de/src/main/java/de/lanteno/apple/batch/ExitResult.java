/*
 * Process result that holds only the exit value of a status poll run.
 */
package de.lanteno.apple.batch;

import de.lanteno.process.ProcessResult;

public class ExitResult extends ProcessResult
{
	ExitResult(int value) {
		super(value);
	}
}
