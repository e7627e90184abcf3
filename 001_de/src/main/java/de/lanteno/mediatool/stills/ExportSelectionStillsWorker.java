package de.lanteno.mediatool.stills;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposables;
import de.lanteno.content.RegularFile;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.swing.ProgressDialog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.MarkerFactory;

/**
 * Decodes frames in order and writes each to the file planned for its source item. Index i pairs
 * the i-th frame with the i-th item.
 */
class ExportSelectionStillsWorker extends SwingWorker<Void, RegularFile> {

  final StillFrameExportSettings settings;
  final ProgressDialog progress;

  final ExportSelectionStillsDialog dialog;

  ExportSelectionStillsWorker(ExportSelectionStillsDialog dialog, StillFrameExportSettings settings, ProgressDialog progress) {
    this.dialog = dialog;
    this.settings = settings;
    this.progress = progress;
  }


  protected Void exportFrames() throws IOException {


    VideoFramePipeline frames = null;

    Stopwatch sw = Stopwatch.createStarted();
    TimeValue outPoint = null;

    MediaBuffer frame;

    {

      int interval;

      TimeValue inPoint;

      // Must use the same in and out defaults as the action, otherwise frames and source items
      // drift apart.
      inPoint = dialog.markerSource.getInPoint() != null ? TimeValue.of(dialog.markerSource.getInPoint().ticks, dialog.markerSource.getInPoint().timebase) :
          TimeValue.ZERO;

      outPoint = dialog.markerSource.getOutPoint() != null ? TimeValue.of(dialog.markerSource.getOutPoint().ticks, dialog.markerSource.getOutPoint().timebase) :
          dialog.avContainer.getDuration();

      // Interval 1 takes every frame, matching one source item per frame.
      interval = 1;

      try {

        frames = settings.createExporter(dialog.item).setClipStart(inPoint).setClipEnd(outPoint).setUsingEvery(
            interval).build();

        Iterator<MediaBuffer> it = frames.iterator();

        // Cancellation is checked before each frame, so the export stops early.
        for (int i = 0; i < dialog.selectedItems.size() && !progress.isCancelled(); i++) {

          SourceItem it2 = dialog.selectedItems.get(i);

          // Fewer frames than items ends the export with a warning. Extra frames are only reported
          // after the loop.
          if (!it.hasNext()) {
            dialog.logger.warn("No more frames available at index {}", i);
            break;
          }

          frame = null;

          try {
            frame = it.next();

            dialog.logger.debug("extracting {},{}", it2, frame);

            RegularFile fn;

            try {
              fn = dialog.filenameResolver.planRename(it2, i, dialog.destination).second;
            } catch (ProcessingException e) {
              dialog.logger.warn("Exception computing filename for filename pattern '{}' and {}", dialog.destination
                  .getPattern(), it2, e);
              // The fallback filename from the exception keeps the export going.
              fn = e.getFunction().second;
            }

            // An unwritable target aborts the whole export with an IOException, which done()
            // shows.
            if (!fn.isWritable()) {
              throw new IOException("cannot write to item " + fn);
            }

            // The target's index entry is removed before overwriting, and its metadata is added
            // again after writing.
            dialog.itemStore.removeItem(fn);

            dialog.logger.debug("saving still frame to item {}", fn);

            WritableByteChannel out = null;
            try {
              out = fn.openChannel(WriteOption.OVERWRITE);

              // Only buffer 0 of the frame is written.
              ByteBuffer buf = frame.getBuffer(0);

              out.write(buf);

            } finally {
              // The channel is closed even if the write fails. The frame is released in the outer
              // finally on every iteration.
              StreamCopier.closeQuietly(out);
            }

            dialog.itemStore.addMetadata(dialog.itemStore.getMetadata(fn));

            publish(fn);
          } finally {
            BufferReleaser.release(frame);
          }

        }

        if (it.hasNext()) {
          dialog.logger.warn("More frames available than extracted");
        }

        dialog.logger.debug(MarkerFactory.getMarker("performance"), "Completed in {}", sw);
      } finally {
        // The pipeline is disposed on every exit path, including errors inside the loop.
        Disposables.disposeQuietly(frames);
      }

    }

    return null;
  }

  @Override
  protected void process(List<RegularFile> chunks) {
    progress.increment(chunks.size());
  }

  @Override
  protected void done() {
    try {
      get();

      // The progress dialog is finished in every branch.
      progress.finish();

    } catch (InterruptedException ignore) {
      progress.finish();

    } catch (ExecutionException e) {
      progress.finish();
      // Unwrapped so the dialog shows the original cause.
      ErrorDialogs.showError(dialog.context, dialog.getOwner(), e.getCause());
    }

  }

  @Override
  protected Void doInBackground() throws Exception {
    return exportFrames();
  }
}
