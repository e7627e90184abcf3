/*
 * Shows a load dialog filtered by OpenFileFilter to video, audio and image files, and passes the
 * one chosen file to the application's openFiles as a single-element list.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.ui.action.BaseAction;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFileAction extends BaseAction {

  private final SwingApplication context;

  private Logger log = LoggerFactory.getLogger(OpenFileAction.class);

  @Inject
  public OpenFileAction(SwingApplication context) {
    super(Resources.getText("Menus.File.OpenFile")); //$NON-NLS-1$
    this.context = context;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // The dialog is owned by the window of the triggering event and opened in load mode.
    FileDialog openDialog = FileDialogs.createFileDialog(EventWindows.windowOf(evt), Resources.getText("Menus.File.OpenFile.FileDialog.Title"), //$NON-NLS-1$
        FileDialog.LOAD);
    openDialog.setFilenameFilter(createFilter());
    // If the dialog is modal, as AWT file dialogs are by default, this call blocks until the user
    // closes it, so getFile below reads the final choice.
    openDialog.setVisible(true);
    String file = openDialog.getFile();
    // getFile returns null when the dialog is cancelled, in which case nothing is opened.
    if (file != null) {
      // Directory and file name come back separately and are joined into one File.
      File f = new File(openDialog.getDirectory(), file);
      log.debug("Opening file: {}", f.getAbsolutePath()); //$NON-NLS-1$
      context.openFiles(Collections.singletonList(f));
    }
  }

  private FilenameFilter createFilter() {
    return new OpenFileFilter(this);
  }
}
