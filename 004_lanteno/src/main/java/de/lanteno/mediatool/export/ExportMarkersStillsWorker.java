/*
 * Background task that writes a still for every marker in the dialog's frame groups. It flattens
 * the groups into an item list and a marker list, then configures a ThumbnailWriter with filename
 * resolution and output settings taken from the dialog. It runs the writer through a task from the
 * TaskBuilderFactory service, using the chosen camera and creative LUTs. ExportProgressListener
 * advances the progress dialog or cancels this worker on the event thread. done() closes the
 * progress dialog, shows any failure and then closes the export dialog.
 */
package de.lanteno.mediatool.export;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.processing.TaskBuilderFactory;
import de.lanteno.media.components.thumbnail.ThumbnailSettings;
import de.lanteno.media.components.thumbnail.ThumbnailWriter;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filenaming.FileNamingException;
import de.lanteno.mediatool.lutmenu.LutSettings;
import de.lanteno.swing.ProgressDialog;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

class ExportMarkersStillsWorker extends SwingWorker<Void, RegularFile> {

    /**
     * When created by ExportMarkersAsStillsDialog.onOk, dialogOwner and dialog are the same
     * instance. dialogOwner supplies data and services, and dialog parents the progress window.
     */
    final ExportMarkersAsStillsDialog dialogOwner;

    final ProgressDialog progressDialog;
    final ExportMarkersAsStillsDialog dialog;
    final StillFrameExportSettings settings;
    final LutSettings outputOptions;
    
    ExportMarkersStillsWorker(ExportMarkersAsStillsDialog dialogOwner, ExportMarkersAsStillsDialog dialog, StillFrameExportSettings settings, LutSettings outputOptions) {
        this.dialogOwner = dialogOwner;
        this.dialog = dialog;
        this.settings = settings;
        this.outputOptions = outputOptions;
        this.progressDialog = new ProgressDialog(dialog, Resources.getString("ExportMarkerAsStillsDialog.ProgressMonitor.Title")); //$NON-NLS-1$
    }

    protected Void exportStills() {
        
        // Markers are concatenated group by group. For example, group A with 2 markers and group B
        // with 3 give 5 markers, while items holds only A and B.
        List<Marker> markers = this.dialogOwner.frameGroups.stream().flatMap(e -> e.second.stream()).collect(Collectors.toList());
        List<RegularFile> items = this.dialogOwner.frameGroups.stream().map(e -> e.first).collect(Collectors.toList());

        ThumbnailSettings thumbnailSettings = new ThumbnailSettings();
        // Each output file is named by the naming service using the dialog's filename filter. On a
        // naming error, the fallback file carried by the exception is used, so the export
        // continues.
        thumbnailSettings.setItemFactory((item, number) -> {
            try {
                return (RegularFile) this.dialogOwner.nameResolver.resolve(item, number, this.dialogOwner.contentFilter).second;
            } catch (FileNamingException e) {
                this.dialogOwner.log.warn("Exception computing filename for filename pattern '{}' and {}", this.dialogOwner.contentFilter.getFilenamePattern(), item, e);
                return (RegularFile) e.getResult().second;
            }
        });

        thumbnailSettings.setItemConsumer(item -> {
            publish(item);
        });
        // The format stays null when the settings ask to keep the source size; otherwise the
        // chosen resolution is used.
        thumbnailSettings.setFormat(settings.isLikeSource() ? null : settings.getResolution());
        thumbnailSettings.setRotationPolicy(settings.getRotationPolicy());
        thumbnailSettings.setScalingStrategy(settings.getScalingStrategy());
        thumbnailSettings.setOffset(settings.getQuality());
        
        this.progressDialog.setStatus(Resources.getString("ExportMarkerAsStillsDialog.ProgressMonitor.Labels.Exporting")); //$NON-NLS-1$
        // The maximum is the marker count, matching one advance per frame reported to
        // ExportProgressListener.
        this.progressDialog.setMaximum(markers.size());
        this.progressDialog.show();

        ThumbnailWriter writer =  new ThumbnailWriter(this.dialogOwner.lutSource, this.dialogOwner.mediaStore, this.dialogOwner.creativeLutSource);
        writer.configure(thumbnailSettings);

        TaskBuilderFactory taskBuilderFactory = (TaskBuilderFactory)this.dialogOwner.context.getServices().get(TaskBuilderFactory.class);
        // The task gets all items and markers together, the selected LUTs, and a listener that
        // reports each processed frame.
        taskBuilderFactory.newBuilder(writer)
            .items(items)
            .markers(markers)
            .enableProgress(true)
            .cameraLut(outputOptions.getCameraLut())
            .creativeLut(outputOptions.getCreativeLut())
            .listener(new ExportProgressListener(this))
            .build()
            .start();

        return null;
    }

    @Override
    protected void done() {
        // The progress dialog is finished before the outcome is checked, so it closes after both
        // success and failure.
        progressDialog.finish();
        try {
            get();

        } catch (InterruptedException e1) {
        } catch (ExecutionException e1) {
        	// A failure thrown from exportStills arrives wrapped in an ExecutionException and is
        	// shown relative to the dialog's owner window.
        	ErrorDialogs.showError(this.dialogOwner.context, this.dialogOwner.getOwner(), e1);
        }
        
        // The export dialog is closed after the outcome is handled, including after an error was
        // shown.
        this.dialogOwner.closeDialog();
    }

    @Override
    protected Void doInBackground()  {
        return exportStills();
    }

}
