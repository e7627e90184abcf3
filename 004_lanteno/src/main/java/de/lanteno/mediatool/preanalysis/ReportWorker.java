/*
 * Background job that analyzes each selected media item and accumulates counts, sizes, durations
 * and format statistics into one ReportData. doInBackground runs computeStats off the event
 * thread, reading the options dialog's checkboxes and the action's services. Each processed file
 * is published, so process moves the progress bar forward. On the event thread, done opens the
 * report dialog with the result or shows the error from a failed run, and it always closes the
 * progress dialog. A cancelled run returns null, so no report appears.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.app.actions.MediaSelection;
import de.lanteno.base.KindPredicates;
import de.lanteno.base.Pair;
import de.lanteno.files.MediaFile;
import de.lanteno.files.MediaInput;
import de.lanteno.files.MediaKind;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.streams.AvMetadataHolder;
import de.lanteno.media.av.streams.MediaStream;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.cache.MarkerFilter;
import de.lanteno.mediatool.ErrorHandler;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ReportWorker extends SwingWorker {
    /**
     * A SwingWorker runs only once, so each report uses a new worker that starts with a fresh
     * holder.
     */
    final ReportData stats = new ReportData();
    // State
    int processedCount = 0;
    final MediaSelection selection;
    final ProgressDialog progressMonitor;
    final CreateReportDialog dialog;

    ReportWorker(CreateReportDialog dialog, MediaSelection selection, ProgressDialog progressMonitor) {
        super();
        this.dialog = dialog;
        this.selection = selection;
        this.progressMonitor = progressMonitor;
    }

    protected ReportData computeStats() {
        for (final MediaItem item : (MediaSelection<MediaItem>) selection) {

            // Cancellation is checked before each item's analysis, so the file in progress
            // finishes first; returning null makes done skip the report.
            if (progressMonitor.isCanceled()) { return null; }
            MediaFile fd = dialog.action.analyzer.analyze(item.getFile());
            // Every item counts toward the file, byte and kind totals before any metadata is read,
            // even if extraction later fails.
            stats.fileCount++;
            stats.totalBytes += fd.getSize();
            switch (fd.getFormat().getKind()) {
                case VIDEO:
                    stats.videoCount++;
                    break;
                case AUDIO:
                    stats.audioCount++;
                    break;
                case IMAGE:
                    stats.imageCount++;
                    break;
                default:
                    break;
            }

            // Only video and audio files go on to metadata extraction; images and other kinds are
            // counted above and then only published.
            if (KindPredicates.oneOf(MediaKind.VIDEO, MediaKind.AUDIO).apply(fd.getFormat().getKind())) {
                stats.analyzedCount++;
                try {
                    AvMetadataHolder avMetadata = fd.getMetadata(AvMetadataHolder.class);

                    // Marker counts and clip lengths are collected only when the metadata option
                    // is checked and the session returns a clip.
                    if (dialog.metadataBox.isSelected()) {
                        DescriptiveMetaData clip = dialog.action.mediaProvider.getClip((MediaInput) fd);
                        if (clip != null) {
                            List<Marker> markers = clip.getMarkers(MarkerFilter.ofType("default"));
                            stats.clipCount += markers.size();
                            List<Marker> subclips = clip.getMarkers(MarkerFilter.ofType("subclip"));
                            stats.subclipCount += subclips.size();
                            // Adds each subclip marker's length in seconds; subclips of 12.5 s and
                            // 30 s add 42.5.
                            subclips.forEach(m -> stats.totalSubclipDuration += m.getDuration().getSeconds());
                            // The clip length is computed by the clip from the stream's duration,
                            // not taken from the stream directly.
                            stats.totalLength += clip.getDuration(avMetadata.getDuration()).getSeconds();
                        }
                    }

                    if (dialog.durationBox.isSelected()) {
                        AvMetadata m = avMetadata.getDuration();
                        // Only durations above zero and below 356400000000 microseconds are
                        // summed; others are logged and skipped, yet the file still counts in
                        // analyzedCount and so lowers averageDuration.
                        if (m.micros <= 0L || m.micros >= 356400000000L) {
                            dialog.action.LOG.warn("ignoring invalid duration of " + m + " for " + fd);
                        } else {
                            stats.totalDuration += m.getSeconds();
                        }
                    }

                    if (dialog.formatDetailsBox.isSelected()) {
                        MediaStream pi = avMetadata.getPrimaryStream();
                        // The sections in this block need a primary stream; the channel-layout,
                        // audio-codec and other-codec sections after it are counted for every
                        // analyzed file.
                        if (pi != null) {
                            Pair<ContainerFormat, MediaFormats> formatPair = Pair.of(avMetadata.getContainerFormat(), pi.getCodec());
                            if (!stats.formatCounts.containsKey(formatPair)) {
                                stats.formatCounts.put(formatPair, 1);
                            } else {
                                stats.formatCounts.put(formatPair, stats.formatCounts.get(formatPair) + 1);
                            }
                            stats.videoFormats.count(avMetadata);
                            stats.videoPixelFormats.count(avMetadata);
                            stats.videoCodecs.count(avMetadata);
                            stats.frameRates.count(avMetadata);
                            stats.pixelFormats.count(avMetadata);
                            stats.resolutions.count(avMetadata);
                            stats.aspectRatios.count(avMetadata);
                        }
                        stats.channelLayouts.count(avMetadata);
                        stats.audioCodecs.count(avMetadata);
                        stats.otherCodecs.count(avMetadata);
                    }
                } catch (Exception e) {
                    dialog.action.LOG.warn("Error extracting metadata for " + fd + ": " + e.getMessage(), e);
                    stats.errorCount++;
                    switch (fd.getFormat().getKind()) {
                        case VIDEO:
                            stats.videoCount--;
                            break;
                        case AUDIO:
                            stats.audioCount--;
                            break;
                        case IMAGE:
                            stats.imageCount--;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Published once per item, failures included, so progress ends at the selection size
            // unless the run is cancelled.
            publish(fd);
        }
        // Average over all selected items; three files totalling 300000000 bytes average
        // 100000000.
        stats.averageSize = stats.totalBytes / (double) selection.size();

        if (dialog.durationBox.isSelected() && stats.analyzedCount > 0) {
            stats.averageDuration = stats.totalDuration / stats.analyzedCount;
            // Average bytes times 8 divided by average seconds: 100000000 bytes and 50 s give
            // 16000000 bits per second.
            stats.averageBitrate = (stats.averageSize * 8) / stats.averageDuration;
        }
        return stats;
    }

    @Override
    protected void process(List list) {
        // process can receive several published items in one batch, so the batch size is added
        // rather than one.
        processedCount += list.size();
        progressMonitor.setProgress(processedCount);
    }

    @Override
    protected void done() {
        try {
            // get returns computeStats's result or throws an ExecutionException that wraps what
            // computeStats threw.
            ReportData stats = (ReportData)get();
            if (stats != null) {
                new ReportDialog(
                        this,
                        dialog.owner,
                        Resources.getString("ReportDialog.Title"),
                        Dialog.ModalityType.APPLICATION_MODAL,
                        new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.RESIZABLE},
                        stats).open();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            // The user sees the original cause of the failure, not the wrapper.
            ErrorHandler.showError(dialog.action.actionRegistry, dialog.owner, e.getCause());
        } finally {
            // Runs on every path, including cancel and failure, so the progress dialog never stays
            // open.
            progressMonitor.close();
        }
    }

    @Override
    protected Object doInBackground() {
        // Runs on a worker thread; done is invoked on the event thread after this returns or
        // throws.
        return computeStats();
    }
}
