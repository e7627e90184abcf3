/*
 * Kinds of problems a planned output file can have; each is paired with a Severity in
 * ValidationIssue.
 */
package de.lanteno.mediatool.rename;

public enum IssueType
{
    IOError,
    OutputFileNotWritable,
    OutputFolderDoesNotExist,
    WouldOverwriteInputFile,
    InputFileEqualsOutputFile,
    FileNameNotUniqueInThisBatch,
    WouldOverwriteExistingFile,
    PatternEvaluationError
}
