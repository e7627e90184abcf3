/*
 * Tests whether an endpoint connection can be opened, off the Swing event thread, and reports the
 * outcome in a message box. doInBackground calls runTest, which only connects. done then runs on
 * the event thread. It closes the progress dialog and re-enables the test button. Unless the user
 * cancelled, it disconnects and shows a success or failure message. The creator,
 * EndpointSettingsDialog, shows the progress dialog and disables the button before calling
 * execute.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.TransferException;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ProgressDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class ConnectionTestTask extends SwingWorker {

	final Connection connection;
	final ProgressDialog progressMonitor;
	final JButton testButton;
	final Endpoint engine;
	final EndpointSettingsDialog dialog;
	
	ConnectionTestTask(EndpointSettingsDialog dialog, Connection connection, ProgressDialog progressMonitor, JButton testButton, Endpoint engine) {
		super();
		this.dialog = dialog;
		this.connection = connection;
		this.progressMonitor = progressMonitor;
		this.testButton = testButton;
		this.engine = engine;
	}
	
	protected Void runTest() throws TransferException {
		connection.connect(); 
		return null;
	}
	
	@Override
	protected void done() {
		// These two steps run before the cancel check, so a cancelled test also gets its progress
		// dialog closed and its button back.
		progressMonitor.finish();
		testButton.setEnabled(true);
		// On cancel nothing else happens here; disconnecting is left to the cancel listener that
		// EndpointSettingsDialog registers on the progress dialog.
		if (progressMonitor.isCancelled()) {
			return;
		}
		// type starts as information and becomes a warning only when get rethrows the background
		// failure. It then chooses both the icon and the message key below.
		int type = JOptionPane.INFORMATION_MESSAGE;
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			EndpointSettingsDialog.log.warn("Connection test on {} failed", engine, e.getCause());
			type = JOptionPane.WARNING_MESSAGE;
		}
		// The disconnect runs after both outcomes; a failure to disconnect is only logged at debug
		// level and does not change the reported result.
		try {
			connection.disconnect();
		} catch (TransferException e) {
			EndpointSettingsDialog.log.debug("Failed to disconnect from {} after connection test", engine.getUri(), e);
		}
		JOptionPane.showMessageDialog(dialog, Resources.getText(type != JOptionPane.WARNING_MESSAGE ? "PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionSucceeded" : "PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionFailed"), Resources.getText("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Title"), type);
	}
	
	@Override
	protected Object doInBackground() throws TransferException {
		return runTest();
	}
	
}
