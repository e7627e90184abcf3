/*
 * Background worker that converts each source item of a BatchImageTransformDialog with one
 * settings snapshot and writes one image file per item. For each item the background loop resolves
 * the output name, builds a media pipeline, writes its first buffer and publishes the written
 * file. process runs on the event thread to announce resource changes and advance the progress
 * dialog. done finishes the progress dialog and then either completes the dialog's OK handling or
 * shows the error. It reads the dialog's item list, naming model, resolver and volume service
 * directly.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.base.Pair;
import de.lanteno.io.Closeables;
import de.lanteno.content.RegularFile;
import de.lanteno.io.WriteMode;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.MediaPipeline;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.Transform;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.export.StillFrameExportSettings;
import de.lanteno.mediatool.filenaming.FileNamingException;
import de.lanteno.swing.ProgressDialog;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;

import javax.swing.SwingWorker;

import lombok.SneakyThrows;

class ImageTransformWorker  extends SwingWorker {

    /**
     * Counts published files and is touched only in process on the event thread.
     */
    private int processedCount = 0;
    final ProgressDialog progressMonitor;
    final StillFrameExportSettings settings;
    final BatchImageTransformDialog dialog;

    ImageTransformWorker(BatchImageTransformDialog batchImageTransformDialog, ProgressDialog progressMonitor,
                         StillFrameExportSettings settings) {
        this.dialog = batchImageTransformDialog;
        this.progressMonitor = progressMonitor;
        this.settings = settings;
    }

    /**
     * Checked exceptions from writing leave without a throws clause; SwingWorker keeps them and
     * done receives them wrapped from get().
     */
    @SneakyThrows
    protected Void transformAll() {
        progressMonitor.start();
        int index = 0;
        for (SourceItem srcItem : dialog.sourceItems) {
            // Cancellation is checked before each item only, so the item in progress still
            // completes.
            if (progressMonitor.isCancelled()) {
                break;
            }
            dialog.log2.debug("transforming {}", srcItem.getInput());
            // apply the output filename template
            Pair param;
            try {
                // The index counts items from 0 in list order and advances even when naming fails,
                // so numbering follows item position; the second element of the pair is the target
                // file.
                param = dialog.filenameResolver.resolve(srcItem, Integer.valueOf(index), dialog.contentFilter);
            } catch (FileNamingException fnfe) {
                dialog.log2.warn("Exception computing filename for filename pattern '{}' and {}", dialog.contentFilter.getPattern(), srcItem, fnfe);
                // A naming failure is logged and the exception's fallback pair is used, so the
                // batch continues.
                param = fnfe.getFallback();
            }
            index++;
            if (dialog.contentFilter.isPrepareTarget()) {
                dialog.resourceManager.prepareTarget((RegularFile) param.second);
            }

            // transform
            Transform transform = settings.createTransform(srcItem.getInput());
            MediaPipeline pipeline = transform.build();
            MediaBuffer next = null;
            try {
                // Only the first element of the pipeline's iteration is written to the target.
                next = (MediaBuffer) pipeline.iterator().next();
                WritableByteChannel destination = ((RegularFile) param.second).openChannel(WriteMode.OVERWRITE);
                try {
                    ByteBuffer[] buffers = next.getBuffers();
                    for (ByteBuffer b : buffers) {
                        destination.write(b);
                    }
                } finally {
                    // The channel is closed even if a write throws; the outer finally then
                    // releases the buffer and disposes the pipeline on every path, and the file is
                    // published only after all buffers were written.
                    Closeables.closeQuietly(destination);
                }
                // tell which one is finished now
                // reload item in display
                publish((RegularFile) param.second);
            } finally {
                if (next != null) {
                    next.release();
                }
                pipeline.dispose();
            }
        }
        return null;
    }

    @Override
    protected void process(List chunks) {
        // One call may carry several published files; each one's changes are announced separately,
        // and a failure is logged without stopping the rest.
        for (RegularFile pfi : (List<RegularFile>) chunks) {
            processedCount++;
            try {
                dialog.resourceManager.publishChanges(dialog.resourceManager.collectChanges(pfi));
            } catch (Exception e) {
                dialog.log2.warn("error publishing resource changes: " + e.getMessage(), e);
            }
        }
        // Progress is the running total of published files, not of attempted items.
        progressMonitor.setProgress(processedCount);
        dialog.log2.debug("images processed {}", processedCount);
    }

    @Override
    protected void done() {
        // get() rethrows a background failure, so completeOk runs only when the whole loop
        // finished without an exception.
        try {
            get();
            dialog.completeOk();
        } catch (InterruptedException e) {

        } catch (Exception e) {
            progressMonitor.finish();
            // For a background failure get() throws ExecutionException, and its cause is the
            // exception shown.
            ErrorDialogs.show(dialog.context, dialog, e.getCause());
        } finally {
            progressMonitor.finish();
        }
    }

    @Override
    protected Object doInBackground() {
        return transformAll();
    }

}
