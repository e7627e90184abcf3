/*
 * Connects to the export endpoint in the background and, once connected, starts delivery of the
 * chosen items on the event thread. The constructor builds the connection from the owning
 * SubclipExportAction's Endpoint, plus a progress dialog whose cancel action disconnects.
 * doInBackground only runs connect, and done decides what follows. After a cancel nothing happens;
 * after a failed connect the user gets a retry-or-cancel dialog; otherwise the owner's
 * UploadController receives the items, connection and resolved target directory.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.collect.Maps;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.TransferException;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.endpoint.DeliveryRequest;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class DeliverWorker extends SwingWorker
{
    final Window window;
    final DeliveryRequest task;
    final List items;

    private Connection connection;
    private ProgressDialog progress;
    final SubclipExportAction owner;

    public DeliverWorker(final SubclipExportAction owner, final Window window, final DeliveryRequest task,
            final List items)
    {
        this.owner = owner;
        this.window = window;
        this.task = task;
        this.items = items;
        // Each worker creates its own connection from an empty options map, so a retry starts with
        // a new connection rather than the failed one.
        connection = owner.factory.createConnection(Maps.newHashMap());
        progress = new ProgressDialog(window, Resources.formatText("Actions.Ellipsify",
                Resources.getText("DeliverToEndpointAction.ProgressMonitor.Title")));

        // Cancelling disconnects the connection; a failure to disconnect is only logged at debug
        // level.
        progress.setCancelListener(() -> {
            try
            {
                connection.disconnect();
            }
            catch (final TransferException e1)
            {
                SubclipExportAction.logger.debug(e1.getMessage(), e1);
            }
        });
    }

    protected Void connect() throws TransferException
    {
        progress.show();
        progress.setText(Resources.formatText("Actions.Ellipsify", Resources
                .getText("DeliverToEndpointAction.ProgressMonitor.Labels.CheckingConnection")));
        connection.connect();
        return null;
    }

    @Override
    protected void done()
    {
        progress.finish();
        // After a cancel nothing is reported, retried or delivered.
        if (progress.isCancelled())
        {
            return;
        }

        try
        {
            get();
        }
        catch (final InterruptedException e)
        {
            // ignore
        }
        catch (final ExecutionException e)
        {
            if (e.getCause() instanceof TransferException)
            {
                SubclipExportAction.logger.debug("Failed to establish connection to {}", owner.factory, e);
            }
            // The failed connection is disconnected before the user is asked, because a retry
            // builds a fresh one.
            try
            {
                connection.disconnect();
            }
            catch (final TransferException e1)
            {
                SubclipExportAction.logger.debug(e1.getMessage(), e1);
            }
            final String[] buttons = new String[] {
                    Resources.getText("DeliverToEndpointAction.MessageDialogs.TransferPreparationFailed.Buttons.Retry"),
                    Resources
                            .getText("DeliverToEndpointAction.MessageDialogs.TransferPreparationFailed.Buttons.Cancel") };
            // showOptionDialog returns the index of the chosen button, so Retry at index 0 equals
            // YES_OPTION. Cancel or closing the dialog falls through to the return.
            final int buttonPressed = JOptionPane.showOptionDialog(
                    window,
                    Resources.getText("DeliverToEndpointAction.MessageDialogs.TransferPreparationFailed.Message"),
                    Resources.getText("DeliverToEndpointAction.MessageDialogs.TransferPreparationFailed.Title"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]);
            if (buttonPressed == JOptionPane.YES_OPTION)
            { // Retry
                new DeliverWorker(owner, window, task, items).execute();
            }
            return;
        }
        final String destination = task.getDestinationDirectory();
        // An empty destination directory delivers to the endpoint root.
        final FsPath target = !destination.isEmpty() ? FsPath.of(destination) : FsPath.ROOT;
        owner.tagReader.deliver(items, connection, target, task);

    }

    @Override
    protected Object doInBackground() throws TransferException
    {
        return connect();
    }
}
