/*
 * Mirrors the name field into the dialog's tagName on every change, storing null instead of an
 * empty string so a cleared field reads as no name.
 */
package de.lanteno.mediatool.tagedit;

import com.google.common.base.Strings;

import de.lanteno.swing.listener.DocumentAdapter;

import javax.swing.event.DocumentEvent;

class NameFieldListener extends DocumentAdapter
{
  final EditTagDialog dialog;

  NameFieldListener(EditTagDialog dialog)
  {
    this.dialog = dialog;
  }

  protected void changed(DocumentEvent e)
  {
    this.dialog.tagName = Strings.emptyToNull(this.dialog.nameField.getText());
  }
}
