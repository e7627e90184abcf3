/*
 * Immutable record of one problem found for an output file: its kind, severity, the file, and
 * optional message arguments such as an unresolved variable name.
 */
package de.lanteno.mediatool.rename;

import java.io.File;

public class ValidationIssue
{
    private final IssueType type;
    private final Severity severity;
    private final File file;
    private final Object[] args;


    public ValidationIssue(IssueType type, Severity severity, File file, Object... args)
    {
        this.type = type;
        this.severity = severity;
        this.file = file;
        // The varargs array is kept as passed; it is empty when no arguments are given.
        this.args = args;
    }


    public IssueType getType()
    {
        return type;
    }


    public Severity getSeverity()
    {
        return severity;
    }


    public File getFile()
    {
        return file;
    }


    public Object[] getArgs()
    {
        return args;
    }
}
