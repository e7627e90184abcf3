/*
 * SwingX highlight predicate that matches cells by validation severity. The shared warning, error
 * and any instances compare a cell's ValidationIssue against a fixed severity, and any uses null.
 */
package de.lanteno.mediatool.rename;

import java.awt.Component;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

class ProblemHighlightPredicate implements HighlightPredicate {
    public static ProblemHighlightPredicate warning = new ProblemHighlightPredicate(Severity.WARNING);
    public static ProblemHighlightPredicate error = new ProblemHighlightPredicate(Severity.ERROR);
    public static ProblemHighlightPredicate any = new ProblemHighlightPredicate(null);

    public ProblemHighlightPredicate(Severity severity) {
        this.severity = severity;
    }

    private final Severity severity;

    @Override
    public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
        Object value = adapter.getValue();
        // A null cell matches only when severity is null. The any instance therefore highlights
        // cells without an issue, and issues whose severity is null, but never warnings or errors.
        if (value == null) {
            return severity == null;
        } else {
            if (value instanceof ValidationIssue) {
                ValidationIssue issue = (ValidationIssue) value;
                return issue.getSeverity() == severity;
            } else {
                // Values that are not ValidationIssue are never highlighted.
                return false;
            }
        }
    }
}
