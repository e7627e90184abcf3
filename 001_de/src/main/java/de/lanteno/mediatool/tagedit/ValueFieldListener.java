/*
 * Mirrors the value field into the dialog's tagValue on every change, storing null instead of an
 * empty string so a cleared field reads as no value.
 */
package de.lanteno.mediatool.tagedit;

import com.google.common.base.Strings;

import de.lanteno.swing.listener.DocumentAdapter;

import javax.swing.event.DocumentEvent;

class ValueFieldListener extends DocumentAdapter
{
  final EditTagDialog dialog;

  ValueFieldListener(EditTagDialog dialog)
  {
    this.dialog = dialog;
  }

  protected void changed(DocumentEvent e)
  {
    this.dialog.tagValue = Strings.emptyToNull(this.dialog.valueField.getText());
  }
}
