/*
 * Builds the report in the background for the selected items and shows it when finished.
 * computeReport, run through doInBackground off the event thread, walks the selection once,
 * filling a fresh ReportStatistics and publishing each file. process moves the progress dialog
 * forward by the published count. done opens the ReportDialog with the result or reports a failure
 * through ErrorDialogs, and it finishes the progress dialog on every path. Which parts are
 * gathered depends on the three check boxes of the owning CreateReportDialog.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.base.NamePredicates;
import de.lanteno.base.Pair;
import de.lanteno.content.IoSource;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.io.IOException;
import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ReportWorker extends SwingWorker<ReportStatistics, RegularFile> {
  final ReportStatistics stats = new ReportStatistics();
  /**
   * Items counted so far; it is only touched in process, which SwingWorker runs on the event
   * thread.
   */
  int processed = 0;
  final Sequence<ViewItem> selection;
  final ProgressDialog progress;
  final CreateReportDialog owner;

  ReportWorker(final CreateReportDialog owner, final Sequence<ViewItem> selection, final ProgressDialog progress) {
    this.owner = owner;
    this.selection = selection;
    this.progress = progress;
  }

  protected ReportStatistics computeReport() throws IOException {
    for (final ViewItem item : selection) {
      // Cancelling the progress dialog stops the loop at the next item and yields null, which done
      // treats as no report.
      if (progress.isCancelled()) return null;
      final RegularFile file = owner.action.formatDetector.getPlayableItem(item.getDetails());
      // Size and type are recorded for every item, media or not.
      stats.itemCount++;
      stats.totalFileSize += file.getSize();
      final MediaType type = file.getContentType().getMediaType();
      switch (type) {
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
      // Only items that pass the anyOf check over VIDEO and AUDIO are opened as media containers;
      // all other items contribute only to the counts above.
      if (NamePredicates.anyOf(new MediaType[]{MediaType.VIDEO, MediaType.AUDIO}).apply(file.getContentType().getMediaType())) {
        stats.mediaCount++;
        try {
          // adaptTo and every step below sit inside the try, so any failure for this item lands in
          // the catch.
          final MediaContainer mf = file.adaptTo(MediaContainer.class);
          if (owner.metadataBox.isSelected()) {
            final DescriptiveMetaData descriptiveMetaData = owner.action.mediaStore.loadMetadataForContext((IoSource) file);
            if (descriptiveMetaData != null) {
              final List<Marker> defaultMarkers = descriptiveMetaData.findMarkers(MarkerPredicates.byType("default"));
              // For example, 2 default markers plus 3 subclip markers of 4 s each add 2 to
              // defaultClipCount, 3 to subclipCount and 12 seconds to subclipDuration.
              stats.defaultClipCount += defaultMarkers.size();
              final List<Marker> subclipMarkers = descriptiveMetaData.findMarkers(MarkerPredicates.byType("subclip"));
              stats.subclipCount += subclipMarkers.size();
              subclipMarkers.forEach(marker -> {
                stats.subclipDuration += marker.getDuration().toSeconds();
              });
              stats.defaultClipLength += descriptiveMetaData.effectiveRange(RationalTime.of(mf.getDuration())).toSeconds();
            }
          }
          if (owner.durationBox.isSelected()) {
            final TimeValue duration = mf.getDuration();
            // durations outside this range are treated as broken metadata
            if (duration.ticks > 0 && duration.ticks < 3564L * 100000000) {
              stats.totalDuration += duration.getSeconds();
            } else {
              owner.action.logger.warn("ignoring invalid duration of " + duration + " for " + file);
            }
          }
          if (owner.formatDetailsBox.isSelected()) {
            final VideoStream vs = mf.getMainVideoStream();
            if (vs != null) {
              // The format pair and the first seven sections are counted only when there is a main
              // video stream. The three sections below run for every media container once format
              // details are on.
              final Pair<ContainerFormat, VideoCodec> pair = Pair.of(mf.getFormat(), vs.getCodec());
              if (!stats.formatCounts.containsKey(pair)) {
                stats.formatCounts.put(pair, 1);
              } else {
                stats.formatCounts.put(pair, stats.formatCounts.get(pair) + 1);
              }
              stats.videoFormatSection.count(mf);
              stats.videoPixelFormatSection.count(mf);
              stats.videoCodecSection.count(mf);
              stats.frameRateSection.count(mf);
              stats.pixelFormatSection.count(mf);
              stats.resolutionSection.count(mf);
              stats.aspectRatioSection.count(mf);
            }
            stats.channelLayoutSection.count(mf);
            stats.audioCodecSection.count(mf);
            stats.otherCodecsSection.count(mf);
          }
        } catch (Exception e) {
          owner.action.logger.warn("Error extracting metadata for " + file + ": " + e.getMessage(), e);
          // the item is counted as an error instead of its media type
          stats.errorCount++;
          switch (type) {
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
      // Published after each item whether or not its analysis succeeded, so progress reaches the
      // selection size.
      publish(file);
    }
    // Divided by the whole selection size, not just by media items: three files totalling 300 give
    // 100.
    stats.averageFileSize = (double) stats.totalFileSize / (double) selection.size();
    // Both averages stay 0 when durations were not gathered or no media item exists. Example:
    // averageFileSize 1,000,000 and averageDuration 8 give a bitrate of 1,000,000 × 8 / 8 =
    // 1,000,000.
    if (owner.durationBox.isSelected() && stats.mediaCount > 0) {
      stats.averageDuration = stats.totalDuration / stats.mediaCount;
      stats.averageBitrate = stats.averageFileSize * 8.0 / stats.averageDuration;
    }
    return stats;
  }

  @Override
  protected void process(final List<RegularFile> chunks) {
    processed += chunks.size();
    // SwingWorker may merge several publish calls into one chunk, so the running total, not the
    // chunk count, is the progress value.
    progress.setProgress(processed);
  }

  @Override
  protected void done() {
    try {
      // get() does not wait here, since done runs after the background work; an exception thrown
      // in computeReport arrives wrapped in an ExecutionException.
      final ReportStatistics s = get();
      if (s != null) {
        ReportDialog dialog = new ReportDialog(this, owner.ownerWindow, Resources.getText("ReportDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.RESIZABLE}, s);
        dialog.showDialog();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      // The cause is the exception thrown during computeReport, shown relative to the owner
      // window.
      ErrorDialogs.showError(owner.action.selectionProvider, owner.ownerWindow, e.getCause());
    } finally {
      // Runs on every path, so the progress dialog is finished even when no report is shown.
      progress.finish();
    }
  }

  @Override
  protected ReportStatistics doInBackground() throws IOException {
    return computeReport();
  }
}
