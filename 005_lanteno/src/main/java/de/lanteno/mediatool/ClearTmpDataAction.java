/*
 * Swing action that opens the temporary-data clearing dialog, owned by the window the triggering
 * event came from, and shows it. Its injected services and logger are package-visible.
 * ClearTmpDataWorker reaches them through the dialog's action reference to log and to clear the
 * index and the caches.
 */
package de.lanteno.mediatool;

import de.lanteno.app.desktop.Application;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.dialog.StandardDialog;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearTmpDataAction extends AbstractAction {

  @Inject
  Application services;

  @Inject
  ProviderRegistry mediaComponent;

  @Inject
  MetadataCache mediaSettings;

  Logger logger = LoggerFactory.getLogger(getClass());

  public ClearTmpDataAction() {
    super(Resources.getText("ClearTmpDataAction.Name"));
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    StandardDialog dialog = new ClearTmpDataDialog(this, EventWindows.getWindow(event),
        Resources.getText("ClearTmpDataAction.Dialog.Title"),
        DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON);
    dialog.showDialog();
  }
}
