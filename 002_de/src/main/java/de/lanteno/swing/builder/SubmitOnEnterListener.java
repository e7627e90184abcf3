/*
 * Listener on the prompt's text field: pressing Enter calls ok(), which closes the
 * TextPromptDialog with result OK.
 */
package de.lanteno.swing.builder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SubmitOnEnterListener implements ActionListener {

  final TextPromptDialog dialog;

  SubmitOnEnterListener(TextPromptDialog simpleDialog) {
    this.dialog = simpleDialog;
  }
  @Override
  public void actionPerformed(ActionEvent e) {
    dialog.ok();
  }

}
