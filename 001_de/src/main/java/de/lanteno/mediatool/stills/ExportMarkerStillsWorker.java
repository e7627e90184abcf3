package de.lanteno.mediatool.stills;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.i.b.image.ImageWriteOptions;
import de.lanteno.media.components.i.b.image.ImageWriter2;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.swing.ProgressDialog;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

/**
 * Writes one still per marker in the background through ExtractionTask and ImageWriter2. Progress
 * comes from ExportProgressListener.
 */
class ExportMarkerStillsWorker extends SwingWorker<Void, RegularFile> {

  final ProgressDialog progressMonitor;

  final SaveStillsDialog dialog;
  final StillFrameExportSettings exportJob;

  final SaveStillsDialog saveDialog;

  ExportMarkerStillsWorker(SaveStillsDialog saveDialog, SaveStillsDialog dialog, StillFrameExportSettings exportJob) {
    this.saveDialog = saveDialog;
    this.dialog = dialog;
    this.exportJob = exportJob;
    this.progressMonitor = new ProgressDialog(this.dialog, Resources.getText("ExportMarkerAsStillsDialog.ProgressMonitor.Title"));
  }

  protected Void exportStills() {

    {
      // Markers are flattened in item order, so the progress maximum is the total marker count.
      // For example, two items with 3 and 2 markers give 5.
      List<Marker> markers = this.saveDialog.markersByItem.stream().flatMap(
          (pair) -> pair.second.stream()).collect(Collectors.toList());

      List<RegularFile> items = this.saveDialog.markersByItem.stream().map((pair) -> pair.first).collect(Collectors.toList());

      ImageWriteOptions options = new ImageWriteOptions();

      // If filename planning fails, the fallback name carried by the ProcessingException is used
      // so the export continues.
      options.setItemNamer((sourceItem, integer) -> {
        try {
          return this.saveDialog.filenameResolver.planRename(sourceItem, integer, this.saveDialog.destination).second;
        } catch (ProcessingException e) {
          this.saveDialog.logger.warn("Exception computing filename for filename pattern '{}' and {}", this.saveDialog.destination.getPattern(), sourceItem, e);
          return e.getFunction().second;
        }
      });

      options.setItemConsumer(item -> {
        publish(item);
      });

      // A null filter keeps the source resolution.
      options.setFilter(this.exportJob.isLikeSource()? null : this.exportJob.getResolution());

      options.setRotationPolicy(this.exportJob.getRotation());
      options.setScalingStrategy(this.exportJob.getScalingStrategy());
      options.setRotationAngle(this.exportJob.getQuality());

      ImageWriter2 writer = new ImageWriter2(this.saveDialog.itemLookup, this.saveDialog.itemStore,
          this.saveDialog.frameFinder);

      writer.setItem(options);

      ExtractionTask task = new ExtractionTask(this.saveDialog.itemLookup, this.saveDialog.frameFinder);

      task.setLutProvider(this.saveDialog.trackSettings);
      task.setItems(items);
      task.setMarkers(markers);
      task.setSink(writer);

      progressMonitor.setText(Resources.getText("ExportMarkerAsStillsDialog.ProgressMonitor.Labels.Exporting"));
      progressMonitor.setMaximum(markers.size());
      progressMonitor.show();

      // The listener adds one progress step per marker and cancels this worker once the dialog is
      // cancelled.
      task.setListener(new ExportProgressListener(this));

      task.execute();

    }
    return null;
  }

  @Override
  protected void done() {

    progressMonitor.finish();

    try {
      get();

    } catch (InterruptedException | CancellationException ignore) {

    } catch (ExecutionException e) {
      ErrorDialogs.showError(saveDialog.context, saveDialog.getOwner(), e);
    }

    // Runs whether the export succeeded, failed or was interrupted.
    saveDialog.confirm();
  }

  @Override
  protected Void doInBackground() throws Exception {
    return exportStills();
  }
}
