/*
 * Lets the user pick a metadata preset from a dialog and copies it onto every item selected in the
 * view. actionPerformed reads the selection and shows the chooser built by the injected
 * SearchFactory. If a marker with metadata comes back, selection and preset go to a
 * PresetApplyWorker, which runs off the event thread behind a progress dialog. The worker reads
 * this action's package-visible store, writer and logger. Failures while starting the worker show
 * an error dialog from actionPerformed; failures inside the worker are shown by a state listener
 * once it is done.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Preconditions;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.export2.MarkerTimeRange;
import de.lanteno.mediatool.export2.SearchFactory;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignPresetAction extends SelectionBoundAction<ViewItem>
{
    /**
     * Package-visible so PresetApplyWorker can pass it along when publishing metadata-change
     * events.
     */
    final static Logger logger = LoggerFactory.getLogger(AssignPresetAction.class);

    private final SearchFactory presets;
    /**
     * Package-visible so the worker can save each item's updated metadata through it.
     */
    final DescriptiveMetadataStore store;
    /**
     * Package-visible; the worker hands it to TransferEvents.publishMetadataChanged for each
     * processed item.
     */
    final IndexControl writer;

    @Inject
    public AssignPresetAction(final SelectionModel<ViewItem> selectionProvider,
            final SwingApplication app,
            final SearchFactory presets,
            final DescriptiveMetadataStore store,
            final IndexControl writer)
    {
        super(Resources.getText("Menus.Metadata.AssignMetaDataPreset"), selectionProvider, app);
        this.presets = presets;
        this.store = store;
        this.writer = writer;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final Window owner = EventWindows.getWindow(e);
        // Read before the chooser opens, so the preset goes to the items that were selected when
        // the action fired.
        final Sequence<ViewItem> selection = model.selection();

        // showForResult returns null when nothing is chosen; any non-null result is cast to
        // MarkerTimeRange and its marker is taken as the preset.
        final MarkerTimeRange chosen = (MarkerTimeRange) presets.create().setWindow(owner).create().showForResult();
        final DescriptiveMetaData preset = chosen != null ? chosen.getMarker() : null;

        // A dismissed chooser, or a marker without metadata, ends the action without touching any
        // item.
        if (preset == null)
            return;

        try
        {
            applyPreset(owner, selection, preset);
        }
        catch (final Exception ex)
        {
            // Catches only what is thrown while setting up and starting the worker; errors during
            // the background work surface through the listener in applyPreset.
            ErrorDialogs.showError(selectionProvider, owner, "Error assigning metadata preset", ex);
        }
    }

    /**
     * Applies the preset on a SwingWorker and reports its outcome once it ends. The progress maximum is the item count
     * because the worker publishes once per item.
     */
    private void applyPreset(final @Nonnull Window owner,
            final @Nonnull Sequence<ViewItem> selection,
            final @Nonnull DescriptiveMetaData preset)
    {
        Preconditions.checkNotNull(owner);
        Preconditions.checkNotNull(selection);
        Preconditions.checkNotNull(preset);
        final ProgressDialog progressMonitor = new ProgressDialog(owner,
                Resources.getText("EditMultipleDialog.ProgressMonitor.UpdatingItems"));
        progressMonitor.setMaximum(selection.size());

        final SwingWorker worker = new PresetApplyWorker(this, selection, preset, progressMonitor);

        worker.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(final PropertyChangeEvent evt)
            {
                // The listener also receives progress and STARTED events; it acts only on the
                // change to DONE, so get() returns at once instead of blocking the event thread.
                if (!"state".equals(evt.getPropertyName())
                        || evt.getNewValue() != SwingWorker.StateValue.DONE)
                    return;
                try
                {
                    // Runs on the event thread after the worker ends; an exception thrown in
                    // doInBackground arrives wrapped in ExecutionException.
                    worker.get();
                }
                catch (InterruptedException e)
                {
                    logger.warn("Metadata preset assignment interrupted", e);
                }
                catch (ExecutionException e)
                {
                    ErrorDialogs.showError(selectionProvider, owner, e);
                }
            }
        });

        // The dialog is shown before execute, so it is already visible when the worker's first
        // process call updates it.
        progressMonitor.show();
        worker.execute();

    }

}
