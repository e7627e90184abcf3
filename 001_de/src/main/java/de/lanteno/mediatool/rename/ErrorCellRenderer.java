/*
 * Renders the issue column of the preview table. A ValidationIssue becomes a localized message
 * chosen by its type and arguments, and a null cell shows the resource text for no error.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.table.FocusTableCellRenderer;

class ErrorCellRenderer extends FocusTableCellRenderer {
    ErrorCellRenderer(PreviewPanel owner) {
        this.owner = owner;
    }

    final PreviewPanel owner;

    @Override
    protected void setValue(Object value) {
        if (value != null) {
            ValidationIssue issue = (ValidationIssue) value;
            setText(formatError(issue.getType(), issue.getArgs()));
        } else {
            setText(Resources.getText("FileNamingPreview.NoError"));
        }
    }

    /**
     * The key is built from the enum constant's name. For a type X with arguments,
     * "FileNamingPreview.Errors.X.Args" is formatted with them. Null or empty args use the plain
     * "FileNamingPreview.Errors.X" text.
     */
    String formatError(IssueType error, Object[] args) {
        if (args != null && args.length > 0) {
            return Resources.formatText("FileNamingPreview.Errors." + error.name() + ".Args", args);
        } else {
            return Resources.getText("FileNamingPreview.Errors." + error.name());
        }
    }
}
