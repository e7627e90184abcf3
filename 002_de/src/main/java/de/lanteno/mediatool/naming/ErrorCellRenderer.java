/*
 * Renders a validation issue cell as a localized message whose resource key is a fixed prefix plus
 * the issue kind's string form. A null cell shows the localized no-error text.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.mediatool.Resources;

import javax.swing.table.DefaultTableCellRenderer;

class ErrorCellRenderer extends DefaultTableCellRenderer {

  final PreviewPanel owner;

  ErrorCellRenderer(PreviewPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void setValue(Object value) {
    if (value == null) {
      setText(Resources.getString("FileNamingPreview.NoError"));
    } else {
      // Any non-null value is cast to ValidationIssue, so a value of another type throws
      // ClassCastException.
      ValidationIssue error = (ValidationIssue) value;
      setText(errorMessage(error.getKind()));
    }
  }

  protected String errorMessage(IssueKind kind) {
    return Resources.getString("FileNamingPreview.Errors." + kind.toString());
  }
}
