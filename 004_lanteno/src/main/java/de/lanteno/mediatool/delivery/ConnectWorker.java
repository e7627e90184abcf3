/*
 * Opens a connection to the dialog's endpoint on a background thread, then lets the user pick a
 * destination folder on that endpoint's file system and stores the choice in the dialog's
 * settings. The constructor creates the connection and a progress dialog whose cancel action
 * disconnects. doInBackground connects. done runs on the event thread and either offers a retry
 * after a failure or opens the folder browser at the current destination path, disconnecting once
 * the browser closes. A retry builds a fresh worker with the same arguments, because a SwingWorker
 * executes only once.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.media.components.entry.project.ProjectFolderEntry;
import de.lanteno.media.components.transfer.Connection;
import de.lanteno.media.components.transfer.ConnectionException;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConnectWorker extends SwingWorker<Void, Void> {

  private Connection connection;
  private ProgressDialog progressMonitor;
  /**
   * True when the dialog's endpoint is a project; the chosen node is then also cast to
   * ProjectFolderEntry and its display path is written to the destination folder.
   */
  final boolean updateDestination;

  final DeliverToEndpointDialog dialog;

  public ConnectWorker(DeliverToEndpointDialog dialog, boolean updateDestination) {
    this.dialog = dialog;

    this.updateDestination = updateDestination;
    connection = dialog.settings.getEndpoint().createConnection( Maps.newHashMap());

    progressMonitor = new ProgressDialog( dialog, Resources.formatText("Actions.Ellipsify",
        Resources.getString("DeliverToEndpointDialog.ProgressMonitors.Connecting.Title")) );

    progressMonitor.setCancelAction(() -> {
      try {
        connection.disconnect();
      } catch (ConnectionException e1) {
        this.dialog.logger.debug(e1.getMessage(), e1);
      }
    });
  }

  protected Void doConnect() throws ConnectionException {

    progressMonitor.show();
    connection.connect();
    return null;
  }

  @Override
  protected Void doInBackground() throws ConnectionException {
    return doConnect();
  }

  @Override
  protected void done() {

    progressMonitor.finish();

    // A user cancel has already disconnected through the cancel action, so no error dialog or
    // browser follows.
    if (progressMonitor.isCancelled()) {
      return;
    }

    try {
      get();
    } catch (InterruptedException | ExecutionException e) {
      dialog.logger.debug("Failed to connect to endpoint {}", dialog.settings.getEndpoint(), e);

      Object[] options =
      {
          Resources.getString("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Buttons.Retry"),
          Resources.getString("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Buttons.Cancel") };

      int option = JOptionPane.showOptionDialog(dialog, Resources
              .getString("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Message"),
          Resources.getString("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Title"),
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

      // Index 0 is Retry; closing the option dialog returns a negative value and, like Cancel,
      // ends without retrying.
      if (option == 0) {
        new ConnectWorker(dialog, updateDestination).execute();
      }
      return;
    }
    String f = dialog.settings.destinationPathProperty().get();
    // A null or empty stored path opens the browser without an initial path.
    FsPath path = (Strings.isNullOrEmpty(f) == false ? FsPath.parse(f) : null);

    FsNode result =
        (FsNode) dialog.endpoint.newBuilder().withOwner(dialog)
            .withFileSystem(dialog.settings.getEndpoint().getFileSystem( connection))
            .withInitialPath(path)
            .withFolderSelection(true)
            .build().showAndGetResult();

    if (result != null) {

      // Setting the path fires the listener registered in DeliverToEndpointDialog, which re-runs
      // its input validation.
      dialog.settings.destinationPathProperty().setValue(result.getPath().toString());
      if (updateDestination) {
        dialog.settings.destinationFolderProperty().setValue(((ProjectFolderEntry) result).getDisplayPath().toString());
      }
    }

    try {
      connection.disconnect();
    } catch (ConnectionException e) {
      dialog.logger.debug(e.getMessage(), e);
    }
  }
}
