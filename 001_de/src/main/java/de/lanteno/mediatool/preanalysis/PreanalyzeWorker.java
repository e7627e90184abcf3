/*
 * Background task that walks the selected files one at a time. Depending on the panel's choices,
 * it probes technical metadata, caches a thumbnail, requests key frames and queues each item for
 * indexing. Each finished item is published so the progress dialog moves on the event thread. The
 * loop stops at the next item once the user cancels, and done() reports any failure and closes the
 * progress dialog.
 */
package de.lanteno.mediatool.preanalysis;

import com.google.common.base.Stopwatch;

import de.lanteno.base.NamePredicates;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.metadata.KeyFrameRequest;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.ThumbnailHelper;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.WindowUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

/*
 * Background thread operation.
 */
class PreanalyzeWorker extends SwingWorker<Void, RegularFile> {

    /**
     * Only process() changes this, and process() runs on the event dispatch thread, so it needs no
     * synchronization.
     */
    int processedCount = 0;
    final Sequence selection;
    final ProgressDialog progressDialog;
    final PreanalyzeDialog dialog;

    PreanalyzeWorker(PreanalyzeDialog dialog, Sequence selection, ProgressDialog progressDialog) {
        this.dialog = dialog;
        this.selection = selection;
        this.progressDialog = progressDialog;
    }

    @SuppressWarnings("unchecked")
    protected Void analyzeItems() throws IOException {
        // Thumbnails are 512 pixels scaled by the owner window's display factor; for example, a
        // factor of 1.5 gives 768 by 768.
        float factor = (float) WindowUtils.getScaleFactor(dialog.owner);
        int thumbnailWidth = Math.round(512 * factor);
        int thumbnailHeight = Math.round(512 * factor);

        Stopwatch stopwatch = Stopwatch.createStarted();

        for (RegularFile orig : (Sequence<RegularFile>) selection) {
            if (progressDialog.isCancelled()) {
                break;
            }

            // Every step works on the playable form of the item, which may be a different file
            // from the selected one.
            RegularFile item = dialog.action.mediaProber.getPlayableItem(orig);

            // Empty files are skipped before publish, so they add nothing to the progress count.
            if (item.getSize() == 0L) {
                dialog.action.logger.warn("ignoring zero byte file " + item);
                continue;
            }

            if (dialog.action.pipeline.isTechnicalMetaData()) {
                MediaType type = item.getContentType().getMediaType();
                try {
                    if (NamePredicates.oneOf(new MediaType[]{MediaType.VIDEO, MediaType.AUDIO}).apply(type)) {
                        // The returned container is not kept; the call matters for what adapting
                        // does to the item. When the playable file differs from the selected one,
                        // both are adapted.
                        item.adaptTo(MediaContainer.class);
                        if (item != orig) {
                            orig.adaptTo(MediaContainer.class);
                        }
                    }
                    else if (type == MediaType.IMAGE) {
                        item.adaptTo(StreamPair.class);
                    }
                }
                catch (Exception e) {
                    // A failure here is only logged, and the item still goes on to the thumbnail
                    // and key-frame steps.
                    dialog.action.logger.warn("failed to extract technical metadata from {}", item, e);
                }
            }

            if (dialog.action.pipeline.isThumbnails() && dialog.action.mediaProber.supportsThumbnails(item)) {
                try {
                    // The thumbnail is extracted and cached on this background thread, so items are
                    // handled one at a time; the buffer itself is not needed here.
                    de.lanteno.media.av.MediaBuffer thumbnail = dialog.action.mediaProber.getOrExtractThumbnail(item,
                            thumbnailWidth, thumbnailHeight, ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
                    // The returned buffer is released at once so that it is not held while the
                    // loop moves on.
                    if (thumbnail != null) thumbnail.release();
                }
                catch (Exception e) {
                    dialog.action.logger.warn("failed to extract thumbnail from " + item, e);
                }
            }

            if (dialog.action.pipeline.isKeyframes() && item.getContentType().getMediaType() == MediaType.VIDEO) {
                if (dialog.action.mediaProber.supportsThumbnails(item)) {
                    try {
                        MediaContainer c = item.adaptTo(MediaContainer.class);
                        VideoStream vs = c.getMainVideoStream();
                        Dimension2 displaySize = ThumbnailHelper.getDisplaySize(vs);
                        // The density passed on is the product of two ratios: a helper width over
                        // the display width and a helper width over the display height. The value
                        // therefore shrinks as the display size grows.
                        TimeValue[] keyFrameTimestamps =
                                ThumbnailHelper.createKeyFrames(
                                        (ThumbnailHelper.DEFAULT_WIDTH / displaySize.getWidth()) *
                                        (ThumbnailHelper.LARGE_WIDTH / displaySize.getHeight()), vs);
                        // The listener releases every delivered frame and cancels the extraction
                        // once the progress dialog is cancelled.
                        KeyFrameListener listener = new KeyFrameListener(this);
                        KeyFrameRequest request =
                                KeyFrameRequest.forItem(item).setDimension(512, 512).setTimestamps(keyFrameTimestamps).build();
                        dialog.action.mediaProber.extractKeyFramesAndNotify(listener, request);

                    }
                    catch (Exception e) {
                        dialog.action.logger.warn("failed to extract key frames from " + item, e);
                    }
                }
            }

            if (dialog.action.pipeline.isTechnicalMetaData()) {
                // Indexing of technical metadata is requested for each item on the volume that
                // holds its file, with this action's class passed along.
                dialog.action.analysisService.getVolume(item.getFileSystem()).indexItem(item.getPath(),
                        IndexingMode.NORMAL, 20, PreanalyzeAction.class, MetadataType.TECHNICAL_METADATA);
            }

            // Publishing comes after all the steps, so the progress bar counts finished items.
            publish(item);
        }

        // Timing is logged only for runs that were not cancelled, and the count logged is the size
        // of the whole selection.
        if (!progressDialog.isCancelled()) {
            dialog.action.logger.debug("Analyzed {} items in {} ms", selection.size(),
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }

        return null;
    }

    @Override
    protected void process(List<RegularFile> chunks) {
        // Swing may merge several publish calls into one chunk, so the count grows by the chunk
        // size; for example, three items published close together add 3.
        processedCount += chunks.size();
        progressDialog.setProgress(processedCount);
    }

    @Override
    protected void done() {
        // get() rethrows any exception from analyzeItems wrapped in an ExecutionException, and its
        // cause is shown in an error dialog.
        try {
            get();
        }
        catch (ExecutionException e) {
            ErrorDialogs.showError(dialog.action.selectionProvider, dialog.owner, e.getCause());
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            // This runs on every outcome, so the progress dialog closes after success, failure or
            // cancellation.
            progressDialog.finish();
        }
    }

    @Override
    protected Void doInBackground() throws IOException {
        return analyzeItems();
    }
}
