/*
 * Connects to the delivery dialog's endpoint in the background. Then, on the event thread, it
 * opens a modal folder picker over a session on that connection and stores the picked folder as
 * the dialog's output directory. When connecting fails, a dialog offers Retry, which starts a new
 * task with a new connection. Cancelling the progress dialog disconnects, and done then returns
 * without showing anything.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.TransferException;
import de.lanteno.media.components.frameiovolume.FrameIoResource;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ProgressDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class EndpointConnectTask extends SwingWorker {

	private Connection connection;
	private ProgressDialog progressMonitor;
	final boolean overwriteTarget;
	final DeliverToEndpointDialog dialog;
	
	public EndpointConnectTask(DeliverToEndpointDialog dialog, boolean overwriteTarget) {
		super();
		this.dialog = dialog;
		this.overwriteTarget = overwriteTarget;
		// Each task creates its own connection with an empty option map, so a retry never reuses a
		// failed connection.
		this.connection = dialog.settings.getEndpoint().createConnection(Maps.newHashMap());
		this.progressMonitor = new ProgressDialog(dialog, Resources.formatText("Actions.Ellipsify", Resources.getText("DeliverToEndpointDialog.ProgressMonitors.Connecting.Title")));
		progressMonitor.setCancelListener(() -> {
			try {
				connection.disconnect();
			} catch (TransferException e) {
				dialog.log.debug(e.getMessage(), e);
			}
		});
	}
	
	protected Void connect() throws TransferException {
		// The progress dialog is shown at the start of the background work, before connecting.
		progressMonitor.show();
		connection.connect();
		return null;
	}
	
	@Override
	protected void done() {
		progressMonitor.finish();
		if (progressMonitor.isCancelled()) {
			return;
		}
		try {
			get();
		} catch (InterruptedException | ExecutionException e) {
			dialog.log.debug("Failed to connect to endpoint {}", dialog.settings.getEndpoint(), e);
			Object[] options = {Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Buttons.Retry"), Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Buttons.Cancel")};
			// JOptionPane returns the index of the pressed option, or CLOSED_OPTION (-1) when the
			// box is closed; both -1 and 1 (Cancel) end the task.
			int n = JOptionPane.showOptionDialog(dialog, Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Message"), Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			// The first option is "Retry"
			if (n == 0) {
				// The retry keeps the same overwriteTarget, so Frame.io name paths are still
				// written back.
				new EndpointConnectTask(dialog, overwriteTarget).execute();
			}
			return;
		}
		String outputDirectory = dialog.settings.outputDirectoryProperty().get();
		FsPath path = !Strings.isNullOrEmpty(outputDirectory) ? FsPath.of(outputDirectory) : null;
		// The current output directory, or null when it is empty, is passed to setStore for the
		// picker. The picker is built from the dialog's projectContext.
		FsNode node = (FsNode) dialog.projectContext.createBuilder().setWindow(dialog).setParent(dialog.settings.getEndpoint().openSession(connection)).setStore(path).setModal(true).create().showForResult();
		// A null result leaves the output directory unchanged.
		if (node != null) {
			dialog.settings.outputDirectoryProperty().setValue(node.getPath().toString());
			// overwriteTarget is true only for Frame.io endpoints, so the node is cast to
			// FrameIoResource for its name path.
			if (overwriteTarget) {
				dialog.settings.readableOutputDirectoryProperty().setValue(((FrameIoResource) node).getNamePath().toString());
			}
		}
		// The connection is closed after the picker returns, with or without a selection.
		try {
			connection.disconnect();
		} catch (TransferException e) {
			dialog.log.debug(e.getMessage(), e);
		}
	}
	
	@Override
	protected Object doInBackground() throws TransferException {
		return connect();
	}
	
}
