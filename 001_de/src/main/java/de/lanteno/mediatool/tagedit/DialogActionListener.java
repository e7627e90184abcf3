/*
 * Forwards an action event, such as pressing Enter in one of the edit dialog's text fields, to the
 * dialog's confirm method.
 */
package de.lanteno.mediatool.tagedit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener
  implements ActionListener
{
  final EditTagDialog dialog;

  DialogActionListener(EditTagDialog dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e)
  {
    this.dialog.confirm();
  }
}
