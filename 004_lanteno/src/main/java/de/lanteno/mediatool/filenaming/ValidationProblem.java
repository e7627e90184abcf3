/*
 * Problem kinds reported by validateMapping and the update worker; each is reported together with
 * a Severity.
 */
package de.lanteno.mediatool.filenaming;

public enum ValidationProblem {
	IOError,
	OutputFileNotWritable,
	WouldOverwriteInputFile,
	InputFileEqualsOutputFile,
	OutputFileNameEmpty,
	FileNameNotUniqueInThisBatch,
	WouldOverwriteExistingFile,
	Skipped,
	PatternEvaluationError
}
