/*
 * Runs a connection test on a worker thread and reports the outcome on the event thread.
 * EndpointDialog opens the progress dialog and disables the test button before executing. done
 * closes the progress, re-enables the button, disconnects and shows a success or failure message,
 * unless the user cancelled.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.transfer.EndpointRequest;
import de.lanteno.media.components.transfer.TransferConnection;
import de.lanteno.media.components.transfer.TransferException;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.OptionDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.SwingWorker;

class ConnectionTestTask extends SwingWorker<Void, Void> {
	final TransferConnection connection;
	final ProgressDialog progress;
	final JButton button;
	final EndpointRequest connectionInfo;
	final EndpointDialog dialog;

	ConnectionTestTask(EndpointDialog dialog, TransferConnection connection, ProgressDialog progress, JButton connectionTest, EndpointRequest c) {
		this.connection = connection;
		this.progress = progress;
		this.button = connectionTest;
		this.connectionInfo = c;
		this.dialog = dialog;
	}

	protected Void connect() {
		connection.connect();
		return null;
	}

	@Override
	protected void done() {
		progress.finish();
		button.setEnabled(true);
		// A cancelled test shows no message; the button has already been re-enabled above.
		if(progress.isCancelled()) {
			return;
		}

		// Only an ExecutionException, meaning connect threw, turns success to false, and its cause
		// is logged.
		boolean success = true;
		try {
			get();
		} catch (InterruptedException e1) {

		} catch (ExecutionException e1) {
			EndpointDialog.log.warn("Connection test on {} failed", connectionInfo, e1.getCause());
			success = false;
		}

		// Disconnect runs after every test that was not cancelled; a failure here is only logged
		// and does not change the reported result.
		try {
			connection.disconnect();
		} catch (TransferException e) {
			EndpointDialog.log.debug("Failed to disconnect from {} after connection test", connectionInfo.getDisplayName(), e);
		}

		OptionDialog.showMessageTitled(dialog, Resources.getText(success ? "PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionSucceeded"
						: "PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionFailed"),
				Resources.getText("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Title"),
				success ? 1 : 2);

	}

	@Override
	protected Void doInBackground() {
		return connect();
	}
}
