/*
 * Mouse listener on the mount point table that opens a modeless details dialog on a double click.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.mediatool.model.FileInfoViewModel;
import de.lanteno.swing.ArrayTableModel;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.jdesktop.swingx.JXTable;

/**
 * Show details of a mount point by double clicking on it.
 */
class MountPointRowListener extends MouseAdapter {

  final JXTable table;
  final MountPointTablePanel panel;

  MountPointRowListener(MountPointTablePanel panel, JXTable table) {
    this.panel = panel;
    this.table = table;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    int viewrow = table.getSelectedRow();
    
    // Needs both a double click and a selected row; other clicks do nothing.
    if (e.getClickCount() == 2 && viewrow != -1) {
      // The selected index is in view order, so it is converted to the model index before the row
      // is read. With sorting, view row 0 can be model row 3.
      @SuppressWarnings("unchecked")
      FileInfoViewModel page = ((ArrayTableModel<FileInfoViewModel>) table.getModel()).getRowAt(table.convertRowIndexToModel(viewrow));
      
      // The title reads "internalName (label)". Because the dialog is modeless, each double click
      // opens another one.
      MountPointDetailsDialog dialog = new MountPointDetailsDialog(
        this,
        EventWindows.windowFor(e),
        page.getSource().getInternalName() + " (" + page.getSource().getLabel() + ")", 
        Dialog.ModalityType.MODELESS,
        new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.RESIZABLE },
        page);
      
      dialog.setVisible(true);
     }
  }
}
