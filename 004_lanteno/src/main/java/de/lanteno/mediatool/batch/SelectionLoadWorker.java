/*
 * Background worker that reads the video stream of each selected file into a ResolutionSelection
 * and then, on the event thread, opens the BatchImageTransformDialog with it. The sizes must all
 * be recorded before the dialog is built, because ImageSaveControls fixes its layout from them in
 * its constructor. The dialog's dependencies are taken from the action's injected fields.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.app.workbench.MediaSelection;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.stream.VideoStreamHolder;
import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.export.ResolutionSelection;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.SwingWorker;

class SelectionLoadWorker extends SwingWorker {

    final MediaSelection selection;
    final ResolutionSelection settings;
    final ProgressDialog progressMonitor;
    final Window window;
    final BatchImageTransformAction action;

    SelectionLoadWorker(BatchImageTransformAction batchImageTransformAction, MediaSelection sourceItems,
            ResolutionSelection settings, ProgressDialog progressMonitor, Window owner1) {
        this.action = batchImageTransformAction;
        this.selection = sourceItems;
        this.settings = settings;
        this.progressMonitor = progressMonitor;
        this.window = owner1;
    }

    protected Void loadResources() {
        // Every file is adapted to VideoStreamHolder; if the adapter is null, the
        // NullPointerException ends the loop and reaches done through get().
        for (RegularFile f : (MediaSelection<RegularFile>) selection) {
            VideoStreamHolder vri = f.getAdapter(VideoStreamHolder.class);
            settings.addFrame(vri.getStream());
        }
        return null;
    }

    @Override
    protected void done() {
        // The progress dialog closes first, whatever the outcome.
        progressMonitor.finish();
        // After a successful load the source items are rebuilt from a fresh read of the navigator
        // selection, not from the selection captured when the action ran.
        try {
            get();
            // continue with second dialog
            List<SourceItem> sourceItems = StreamSupport.stream(action.navigator.selection().spliterator(), false)
                    .map(SourceItem::of).collect(Collectors.toList());
            BatchImageTransformDialog dialog = new BatchImageTransformDialog(action.context, window, action.sourceProvider, action.resourceSupplier,
                    action.filenamePattern, action.dialogFactory,
                    sourceItems, settings);

            dialog.open();
        } catch (InterruptedException e) {

        } catch (ExecutionException e1) {
            // A load failure arrives wrapped in ExecutionException; its cause is shown and no
            // dialog opens.
            ErrorDialogs.show(action.context, window, e1.getCause());
        }
    }

    @Override
    protected Object doInBackground() {
        return loadResources();
    }

}
