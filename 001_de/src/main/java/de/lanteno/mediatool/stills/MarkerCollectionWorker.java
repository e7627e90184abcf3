package de.lanteno.mediatool.stills;

import de.lanteno.swing2.Sequence;
import de.lanteno.base.Pair;
import de.lanteno.content.ContentType2;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Collects markers into source items on a background thread, then opens SaveStillsDialog on the
 * event thread. Each processed item is published for progress.
 */
class MarkerCollectionWorker extends SwingWorker<Void, RegularFile>  {


  private List<Pair<RegularFile, List<Marker>>> markersByItem = new ArrayList<>();
  private List<Marker> markers = new ArrayList<>();
  private List<SourceItem> sourceItems;
  final Set<Resolution> streams;
  final Sequence<RegularFile> items;
  final ProgressDialog progressDialog;
  final Window window;
  final ExportMarkersAsStillsAction action;

  MarkerCollectionWorker(ExportMarkersAsStillsAction action, Set<Resolution> streams, Sequence<RegularFile> items,
                         ProgressDialog progressDialog, Window window) {
    this.action = action;
    this.streams = streams;
    this.items = items;
    this.progressDialog = progressDialog;
    this.window = window;
  }

  /**
   * With a marker list on the action, only action.item and those markers are used. Otherwise every
   * item is scanned for markers of type "default". Fills sourceItems, markers, markersByItem and
   * streams.
   */
  protected Void collectItems() throws IOException {

    sourceItems = new ArrayList<>();

    if (this.action.markers != null) {

      MediaContainer avContainer = this.action.item.adaptTo(MediaContainer.class);

      // With no container or video stream nothing is collected, and done() then reports that no
      // markers were found.
      if (avContainer == null) {
        return null;
      }

      VideoStream videoStream = avContainer.getMainVideoStream();

      if (videoStream == null) {
        return null;
      }

      streams.add(videoStream.getDisplaySize());

      // One SourceItem per marker, carrying its timestamp, duration, title and id. markers stays
      // in the same order as sourceItems.
      for (Marker marker : this.action.markers) {

        SourceItem sourceItem = SourceItem.builder(this.action.item, marker.getTimestamp())
            .setClipDuration(marker.getDuration())
            .putAttribute("title", marker.getTitle())
            .putAttribute("markerID", marker.getMarkerId())
            .build();

        sourceItems.add(sourceItem);


        markers.add(marker);

      }

      markersByItem.add(Pair.of(this.action.item, this.action.markers));

      // Published once, after all markers. Progress is counted only when more than one item is
      // processed.
      publish(this.action.item);


    } else {

      for (RegularFile item : items) {

        RegularFile item2 = this.action.itemLookup.getPlayableItem(item);

        // Non-media items are skipped without publishing, so they never advance progress.
        ContentType2 type2 = item2.getType();
        if (!(type2.isVideo() || type2.isAudio())) continue;

        MediaContainer avContainer = null;

        // Adapting may throw. Such items are logged and skipped instead of failing the whole run.
        try {
          avContainer = item2.adaptTo(MediaContainer.class);
        } catch (Exception e) {
          ExportMarkersAsStillsAction.logger.warn("Exception while trying to obtain AVContainer for item {}.\n {}", item2, e);
          continue;
        }

        if (avContainer == null) {
          ExportMarkersAsStillsAction.logger.warn("Could not find AVContainer for item {}", item2);
          continue;
        }

        VideoStream videoStream = avContainer.getMainVideoStream();

        if (videoStream == null) {
          ExportMarkersAsStillsAction.logger.warn("Could not obtain video stream for item {}", item2);
          continue;
        }

        streams.add(videoStream.getDisplaySize());

        DescriptiveMetaData metaData = item2.adaptTo(DescriptiveMetaData.class);

        // Items without metadata or without default markers are still published for progress but
        // are left out of markersByItem.
        if (metaData != null) {
          List<Marker> markers2 = metaData.findMarkers(MarkerPredicates.byType("default"));
          if (!markers2.isEmpty()) {
            for (int i = 0; i < markers2.size(); i++) {

              Marker m = markers2.get(i);

              SourceItem sourceItem = SourceItem.builder(item2, m.getTimestamp())
                  .setClipDuration(m.getDuration())
                  .putAttribute("title", m.getTitle())
                  .putAttribute("markerID", m.getMarkerId())
                  .build();

              sourceItems.add(sourceItem);
              markers.add(m);
            }

            markersByItem.add(Pair.of(item2, markers2));
          }
        }

        publish(item2);
      }

    }
    return null;
  }

  @Override
  protected void process(List<RegularFile> chunks) {
    // Matches the maximum, which is set only for multi-item runs.
    if (items.size() > 1) {
      progressDialog.increment(chunks.size());
    }
  }

  @Override
  protected void done() {

    // Closed first so the progress dialog does not stay above the following message or save
    // dialog.
    progressDialog.finish();

    try {
      get();

      // Empty when nothing matched, including when single-item mode found no video.
      if (markers.isEmpty()) {

        JOptionPane.showMessageDialog(
            window,
            Resources.getText("ExportMarkerAsStillsDialog.NoMarkersFoundDialog.Message"),
            Resources.getText("ExportMarkerAsStillsDialog.NoMarkersFoundDialog.Title"),
            JOptionPane.WARNING_MESSAGE
        );

        return;
      }
      SaveStillsDialog dialog = new SaveStillsDialog(action.context, window, action.project, action.itemStore,
          action.filenameResolver, action.exportSettings, sourceItems, markersByItem, streams, action.itemLookup,
          action.frameFinder, action.trackSettings);

      dialog.showDialog();

    } catch (InterruptedException ignore) {

      ignore.printStackTrace();

    } catch (ExecutionException e) {
      // The worker's exception is unwrapped so the dialog shows the underlying cause.
      ErrorDialogs.showError(action.context, action.window, e.getCause());
    }
  }

  @Override
  protected Void doInBackground() throws Exception {
    return collectItems();
  }
}
