/*
 * Clears the index and then the caches away from the event thread, as chosen in
 * ClearTmpDataDialog, and updates the progress text before each step. done runs back on the event
 * thread. There, any exception from the background work comes out of get as an ExecutionException,
 * and its cause is shown in an error dialog. The progress dialog is finished in every case.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.ProgressDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearTmpDataWorker extends SwingWorker<Void, Object> {

  final ProgressDialog progressDialog;
  final ClearTmpDataDialog dialog;

  ClearTmpDataWorker(ClearTmpDataDialog dialog, ProgressDialog progressDialog) {
    this.progressDialog = progressDialog;
    this.dialog = dialog;
  }

  protected Void clearData() {

    if (dialog.clearIndex) {
      dialog.action.logger.info("Clearing index at user request");
      progressDialog.setText(Resources.getText("ClearTmpDataAction.ProgressDialog.Labels.ClearIndex"));
      dialog.action.mediaComponent.clearIndex();
    }
    if (dialog.clearCache) {
      dialog.action.logger.info("Clearing cache at user request");
      progressDialog.setText(Resources.getText("ClearTmpDataAction.ProgressDialog.Labels.ClearCache"));
      dialog.action.mediaSettings.clearAllCaches();
    }

    return null;
  }

  @Override
  protected void done() {
    try {
      get();
    } catch (InterruptedException e) {
      // ignore
    } catch (ExecutionException e) {
      ErrorDialogs.showError(dialog.action.services, dialog.getOwner(), e.getCause());
    } finally {
      progressDialog.finish();
    }

  }

  @Override
  protected Void doInBackground() {
    return clearData();
  }
}
