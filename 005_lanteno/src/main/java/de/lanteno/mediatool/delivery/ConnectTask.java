/*
 * Connects to the delivery dialog's endpoint on a worker thread, then lets the user browse that
 * endpoint for an output folder. The constructor prepares the connection and a progress dialog,
 * doInBackground connects, and done runs afterwards on the event thread. If connecting fails, done
 * offers a retry that starts a new ConnectTask. If it succeeds, done opens a directories-only
 * chooser on the endpoint's file system, stores the picked path in the model and disconnects.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.content.FsPath;

import de.lanteno.content.FsNode;

import de.lanteno.media.components.transfer.TransferConnection;
import de.lanteno.media.components.transfer.TransferException;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.OptionDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConnectTask extends SwingWorker<Void, Void> {
    /**
     * Obtained from the endpoint with an empty parameter map; the cancel action, the background
     * connect and the chooser's file system all use this connection.
     */
    private TransferConnection connection;
    private ProgressDialog progress;

    final DeliverToEndpointDialog dialog;

    public ConnectTask(DeliverToEndpointDialog dialog) {
		super();
        this.dialog = dialog;
        connection = dialog.model.getEndpoint().addParams(Maps.newHashMap());
        progress = new ProgressDialog(dialog,
                Resources.formatText("Actions.Ellipsify", Resources.getText("DeliverToEndpointDialog.ProgressMonitors.Connecting.Title")));
        // Cancelling disconnects; done then finds the progress dialog cancelled and returns
        // without showing any dialog.
        progress.setCancelAction(() -> {
            try {
                connection.disconnect();
            } catch (TransferException e) {
                dialog.log.debug(e.getMessage(), e);
            }
        });
    }

    protected Void connect() {
		progress.show();
		connection.connect();
        return null;
    }

    @Override
    protected void done() {

        progress.finish();
        if(progress.isCancelled()) {
            return;
        }

        try {
            get();
        } catch (InterruptedException | ExecutionException e1) {

            dialog.log.debug("Failed to connect to endpoint {}", dialog.model.getEndpoint(), e1);
            Object[] options = new Object[] {
                    Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Buttons.Retry"),
                    Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Buttons.Cancel")
            };
            int answer = OptionDialog.
                    showConfirmFull(dialog,
                            Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Message"),
                            Resources.getText("DeliverToEndpointDialog.MessageDialogs.ConnectionFailed.Title"),
                            2, 2, null,
                            options,
                            options[0]);
            // The code takes answer 0, the first option Retry, as a request to try again with a
            // fresh task and connection; any other answer just returns.
            if(answer == 0) {
                new ConnectTask(dialog).execute();
            } return;
        }
		String path = (String) dialog.model.outputDirectoryProperty().get();
		// A null or empty stored directory gives the chooser no initial path.
		FsPath p = Strings.isNullOrEmpty(path) ? null : FsPath.parse(path);
		FsNode dir = (FsNode) dialog.endpointManager.newBuilder()
				.owner(dialog)
				.fileSystem(dialog.model.getEndpoint().openFileSystem(connection))
				.initialPath(p)
				.directoriesOnly(true)
				.build()
				.showAndGetValue();
		// A null result leaves the stored output directory unchanged.
		if(dir != null) {
			dialog.model.outputDirectoryProperty().setValue(dir.getPath().toString());
		}

		try {
			connection.disconnect();
		} catch (TransferException e) {
			dialog.log.debug(e.getMessage(), e);
		}



    }

    @Override
    protected Void doInBackground() {
        return connect();
    }
}
