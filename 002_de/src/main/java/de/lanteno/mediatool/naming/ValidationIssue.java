/*
 * Immutable value describing one validation finding: the kind of problem, its severity and the
 * file it concerns. MappingsUpdateWorker stores the one validateFile returns in each
 * MappingResult.
 */
package de.lanteno.mediatool.naming;

import java.io.File;

public class ValidationIssue {
    private final IssueKind kind;
    private final IssueSeverity severity;
    private final File file;

    public ValidationIssue(IssueKind kind, IssueSeverity severity, File file) {
        this.kind = kind;
        this.severity = severity;
        this.file = file;
    }

    public IssueKind getKind() {
        return kind;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public File getFile() {
        return file;
    }
}
