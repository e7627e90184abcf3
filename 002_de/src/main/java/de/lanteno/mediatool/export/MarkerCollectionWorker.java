/*
 * Background step of the stills export that gathers, per video file, the markers to export and the
 * source resolutions, then opens the export dialog. doInBackground writes stillTargets, markers
 * and markerGroups on the shared ExportStillsCommand. It also publishes each handled file so
 * process can advance the progress dialog. done runs on the event thread after collection and
 * reports an error or a no-markers warning. Otherwise it passes the collected lists and the
 * resolution set to ExportStillsDialog.
 */
package de.lanteno.mediatool.export;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerFilters;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class MarkerCollectionWorker extends SwingWorker<Void, RegularFile> {

    /**
     * The caller's resolution set: each handled video file adds its track resolution, and the set
     * becomes the dialog's source resolutions.
     */
    final Set processedItems;
    final Selection selection;
    final ProgressDialog progress;
    final Window window;
    final ExportStillsCommand action;

    MarkerCollectionWorker(ExportStillsCommand action, Set videoResolutionList, Selection selection, ProgressDialog progress, Window window) {
        super();
        this.action = action;
        this.processedItems = videoResolutionList;
        this.selection = selection;
        this.progress = progress;
        this.window = window;
    }

    protected Void collectMarkers() {

        // A fresh list on each run, so targets from earlier runs are dropped.
        action.stillTargets = new ArrayList<>();

        // Given markers and an item select the single-item path. Otherwise markers becomes the flat
        // list of everything found in the selection.
        if(action.markers != null && action.item != null) {
        	
            // The single-item path does not check the content type and expects a video track on
            // the item.
            VideoTrack videoTrack = action.item.adaptTo(MediaContainer.class).getVideoTrack();

            processedItems.add(videoTrack.getResolution());

            for(Marker2 marker : action.markers) {
                SourceItem sItem = new SourceItem(action.item, marker.getStart(), marker.getEnd());
                sItem.setAttribute("title", marker.getTitle());
                action.stillTargets.add(sItem);
            }

            action.markerGroups.add(Pair.of(action.item, action.markers));
            // Publishing the one item advances nothing, because process advances only for
            // selections larger than one.
            publish(action.item);

        } else {

        	// Replaces the command's marker list so that done can test emptiness across all files.
        	action.markers = new ArrayList<>();
        	
            for(RegularFile f : (Selection<RegularFile>) selection) {

                // only video items take part, the others are neither collected nor reported
                if(f.getContentType().isVideo()) {

                    VideoTrack videoTrack = f.adaptTo(MediaContainer.class).getVideoTrack();
                    processedItems.add(videoTrack.getResolution());

                    MediaItem defaultMetadata = f.adaptTo(MediaItem.class);
                    if(defaultMetadata != null) {

                        // Only markers found with the default name filter are taken.
                        List<Marker2> markers = defaultMetadata.findItems(MarkerFilters.named("default"));
                        if(!markers.isEmpty()) {

                            for(int i=0; i<markers.size(); i++) {
                                Marker2 marker = markers.get(i);
                                
                                SourceItem sItem = new SourceItem(f, marker.getStart(), marker.getEnd());
                                
                                sItem.setAttribute("title", marker.getTitle());
                                action.stillTargets.add(sItem);
                                action.markers.add(marker);
                            }

                            // A group is added only for files with at least one marker, so files
                            // without markers add neither items nor a group.
                            action.markerGroups.add(Pair.of(f, markers));
                        }
                    }

                    // Published for every video file, with or without markers, so progress counts
                    // video files rather than markers.
                    publish(f);
                }
            }
        }

        return null;
    }

    @Override
    protected void process(List<RegularFile> chunks) {

        if(this.selection.size() > 1) {
            progress.advance(chunks.size());
        }
    }

    @Override
    protected void done() {

        progress.finish();

        try {

            get();

            // An empty list means no video file yielded default markers, which produces a warning
            // instead of the dialog.
            if(this.action.markers.isEmpty()) {

                JOptionPane.showMessageDialog(window, Resources.getString("ExportMarkerAsStillsDialog.NoMarkersFoundDialog.Message"), Resources.getString("ExportMarkerAsStillsDialog.NoMarkersFoundDialog.Title"), JOptionPane.WARNING_MESSAGE);

            } else {

                ExportStillsDialog d = new ExportStillsDialog(this.action.jobRunner, window, this.action.storageService, this.action.mediaService, this.action.dialogService, this.action.preferences, this.action.stillTargets, action.markerGroups, this.processedItems);
                d.showAndGetValue();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch(ExecutionException ex) {
            // Failures in the background step arrive wrapped, and only their cause is shown to the
            // user.
            ErrorDialogs.showError(this.action.jobRunner, this.action.owner, ex.getCause());
        }
    }

    @Override
    protected Void doInBackground() {
        return collectMarkers();
    }
}
