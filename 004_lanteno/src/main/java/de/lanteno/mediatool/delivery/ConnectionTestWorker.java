/*
 * Runs a one-off connection test for an endpoint off the event thread and reports the outcome in a
 * message dialog. Before executing this worker, EndpointDialog creates the connection, shows the
 * progress dialog and disables the test button. done re-enables the button and closes the progress
 * dialog. It stays silent if the user cancelled, and otherwise disconnects and shows a success or
 * warning message.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.transfer.Connection;
import de.lanteno.media.components.transfer.ConnectionException;
import de.lanteno.media.components.transfer.Endpoint;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;

import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.SwingWorker;

class ConnectionTestWorker extends SwingWorker<Void, Void> {

  final Connection connection;
  final ProgressDialog progressMonitor;
  final JButton button;
  final Endpoint endpoint;
  final EndpointDialog dialog;

  ConnectionTestWorker(EndpointDialog dialog, final Connection connection,
      final ProgressDialog progressMonitor, final JButton button, final Endpoint endpoint) {
    this.dialog = dialog;
    this.connection = connection;
    this.progressMonitor = progressMonitor;
    this.button = button;
    this.endpoint = endpoint;
  }

  protected Void doConnect() throws ConnectionException {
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
    button.setEnabled(true);

    // The cancel action set in EndpointDialog has already disconnected, so no result is shown.
    if (progressMonitor.isCancelled())
      return;

    boolean success = true;

    try {
      get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
      // The cause is the ConnectionException thrown by connect in doInBackground.
      EndpointDialog.log.warn("Connection test on {} failed", endpoint, e.getCause());
      success = false;
    }

    // Disconnect runs for both outcomes before the message is shown.
    try {
      connection.disconnect();
    } catch (ConnectionException e1) {
      EndpointDialog.log.debug("Failed to disconnect from {} after connection test", endpoint.getDescription(), e1);
    }

    int messageType =
        (success ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);

    JOptionPane.showMessageDialog(dialog, Resources
        .getString((success ? "PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionSucceeded"
            : "PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionFailed")),
        Resources.getString("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Title"),
        messageType);

  }
}
