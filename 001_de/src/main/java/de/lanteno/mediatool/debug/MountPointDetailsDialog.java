/*
 * Dialog showing one mount point's details, opened by MountPointRowListener. Its content comes
 * from the table panel's MountPointStatusFactory, reached through the listener. The row's mount
 * point source is set before the component is taken, and the component fills the centre of a
 * BorderLayout.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.mediatool.model.FileInfoViewModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

/**
 * Shows details about a mount point.
 */
class MountPointDetailsDialog extends ButtonDialog<Void> {
  final FileInfoViewModel page;
  final MountPointRowListener listener;

  /**
   * Creates a new dialog.
   */
  MountPointDetailsDialog(MountPointRowListener listener, Window owner, String title, Dialog.ModalityType modalityType, ButtonType[] buttonTypes, FileInfoViewModel page) {
    super(owner, title, modalityType, buttonTypes);
    
    this.listener = listener;
    this.page = page;
  }

  @Override
  protected void buildContent(Container contentPane) {
    contentPane.setLayout(new BorderLayout(0,0));
    
    contentPane.add(listener.panel.controller.createComponent().setMountPointSource(page.getSource()).get(), BorderLayout.CENTER); 
  }

}
