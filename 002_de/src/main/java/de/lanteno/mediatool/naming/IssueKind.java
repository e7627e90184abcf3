/*
 * Lists the problem kinds a ValidationIssue can report for a file.
 */
package de.lanteno.mediatool.naming;

public enum IssueKind {
    IOError,
    OutputFileNotWritable,
    WouldOverwriteInputFile,
    InputFileEqualsOutputFile,
    FileNameNotUniqueInThisBatch,
    WouldOverwriteExistingFile
}
