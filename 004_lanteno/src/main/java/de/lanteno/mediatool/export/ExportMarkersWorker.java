/*
 * Background task that gathers the markers to export before the marker stills dialog opens. If the
 * action supplies markers, it uses those for the action's single item. Otherwise it walks the
 * selection, resolves each entry to its playable item, skips items that are not video or have no
 * container or video stream, and reads the default marker group. Each marker becomes a SourceItem
 * tagged with title and marker id, and each contributing item is recorded with its markers. done()
 * then either reports that nothing was found or opens ExportMarkersAsStillsDialog with the items,
 * the groups and the video stream held in streamHolder.
 */
package de.lanteno.mediatool.export;

import de.lanteno.app.action.MediaSelection;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.container.AvMetadataHolder;
import de.lanteno.media.av.container.MediaStream;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.cache.MarkerGroup;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExportMarkersWorker extends SwingWorker<Void, RegularFile> {

    final ExportMarkersAsStillsAction action;
    /**
     * Shared with the dialog. Each item with a video stream overwrites it, so after a multi-item
     * run it holds the last such item's stream.
     */
    final ResolutionSelection streamHolder;
    final MediaSelection sourceItems;
    final ProgressDialog progressDialog;
    final Window window;
    
    /**
     * One pair per item that contributed markers, in selection order; ExportMarkersStillsWorker
     * reads it after the dialog is confirmed.
     */
    private List<Pair<RegularFile, List<Marker>>> frameGroups = new ArrayList<Pair<RegularFile, List<Marker>>>();
    /**
     * Used in done() only to decide whether any marker was found.
     */
    private List<Marker> collectedMarkers = new ArrayList<>();
    /**
     * One SourceItem per marker, in the same order as collectedMarkers; a new list is created on
     * each run of collectMarkers.
     */
    private List<SourceItem> markerItems;

    ExportMarkersWorker(ExportMarkersAsStillsAction action, ResolutionSelection streamHolder, MediaSelection sourceItems, ProgressDialog progressDialog, Window window) {
        this.action = action;
        this.streamHolder = streamHolder;
        this.sourceItems = sourceItems;
        this.progressDialog = progressDialog;
        this.window = window;
    }

    protected Void collectMarkers() {
        this.markerItems = new ArrayList<>();
        // Markers on the action select the single-item path, which uses action.item rather than
        // sourceItems.
        if (action.markers != null ) {
            AvMetadataHolder metaData = action.item.getComponent(AvMetadataHolder.class);
            if (metaData == null) {
                // Returning here leaves collectedMarkers empty, so done() shows the no-markers
                // message.
                return null; // don't know how
            }
            MediaStream videoStream = metaData.getVideoStream();
            if ( videoStream == null ) {
                return null; // don't know how
            }
            
            this.streamHolder.setStream(videoStream);
            
            for (Marker marker : action.markers) {
                // Each marker becomes a SourceItem at its position and frame, carrying its name as
                // "title" and its id as "markerID".
                SourceItem item = SourceItem.builder(action.item, marker.getPosition()).frame(marker.getFrame()).with("title", marker.getName()).with("markerID", marker.getId()).build(); //$NON-NLS-1$ //$NON-NLS-2$
                this.markerItems.add(item);
                this.collectedMarkers.add(marker);
            }
            // The action's marker list is stored as it is, even when it is empty.
            frameGroups.add(Pair.of(action.item, action.markers));
            // Published once; process() ignores it because the selection has a single item in this
            // path.
            publish(action.item);
        } else {
            for (RegularFile item : (MediaSelection<RegularFile>) this.sourceItems) {
                // Each selected file is replaced by its playable item, so the type check, the
                // stream and the markers all come from that item.
                RegularFile preferredItem = action.lutSource.resolvePlayableItem(item);
                
                if (!preferredItem.getType().isVideo()) {
                    continue;
                }

                AvMetadataHolder metaData = null;
                // A failure while reading the container is logged and the item is skipped, so one
                // unreadable file does not stop the scan.
                try {
                    metaData = preferredItem.getComponent(AvMetadataHolder.class);
                } catch (Exception ex) {
                    ExportMarkersAsStillsAction.log.warn("Exception while trying to obtain AVContainer for item {}.\n {}", preferredItem, ex); //$NON-NLS-1$
                    continue;
                }
                if (metaData == null) {
                    ExportMarkersAsStillsAction.log.warn("Could not find AVContainer for item {}", preferredItem); //$NON-NLS-1$
                    continue;
                }

                MediaStream videoStream = metaData.getVideoStream();
                if ( videoStream == null ) {
                    ExportMarkersAsStillsAction.log.warn("Could not obtain video stream for item {}", preferredItem); //$NON-NLS-1$
                    continue;
                }
                // The stream is set before markers are checked, so an item without markers can
                // still supply it.
                this.streamHolder.setStream(videoStream);

                // Items without descriptive metadata, or with an empty default group, add no pair
                // but are still published below.
                DescriptiveMetaData clip = preferredItem.getComponent(DescriptiveMetaData.class);

                if ( clip != null ) {
                    List<Marker> markers = clip.getMarkers(MarkerGroup.named("default")); //$NON-NLS-1$
                    if ( !markers.isEmpty() ) 
                    {
                        for ( int i =0; i < markers.size(); i++) {
                            Marker marker = markers.get(i);
                            SourceItem markerItem = SourceItem.builder(preferredItem, marker.getPosition()).frame(marker.getFrame()).with("title", marker.getName()).with("markerID", marker.getId()).build(); //$NON-NLS-1$ //$NON-NLS-2$
                            this.markerItems.add(markerItem);
                            this.collectedMarkers.add(marker);
                        }
                        frameGroups.add(Pair.of(preferredItem, markers));
                    }
                }

                // Only items that passed the video and stream checks are published, so the
                // progress bar can end below its maximum.
                publish(preferredItem);
            }
        }
        return null;
    }

    @Override
    protected void process(List<RegularFile> chunks) {
        // Progress is counted only for multi-item selections, matching the maximum set in
        // actionPerformed.
        if(sourceItems.size() > 1) {
            progressDialog.increment(chunks.size());
        }
    }

    @Override
    protected void done() {
        progressDialog.finish();
        try {
            get();
            
            // get() rethrows any failure first. An empty list then covers both items without
            // markers and the early returns in the single-item path.
            if ( this.collectedMarkers.isEmpty())  {
                // The message type 2 is JOptionPane.WARNING_MESSAGE.
                JOptionPane.showMessageDialog(window, 
                                    Resources.getString("ExportMarkerAsStillsDialog.NoMarkersFoundDialog.Message"),  //$NON-NLS-1$
                                    Resources.getString("ExportMarkerAsStillsDialog.NoMarkersFoundDialog.Title"),  //$NON-NLS-1$
                                    2);
                
            } else {
                // The dialog receives the action's injected services together with the collected
                // items, the groups and the stream holder.
                ExportMarkersAsStillsDialog dialog =new ExportMarkersAsStillsDialog(
                                                        action.frameContext,
                                                        this.window, 
                                                        action.project, 
                                                        action.mediaStore, 
                                                        action.nameResolver, 
                                                        action.exportSettings, 
                                                        this.markerItems, 
                                                        frameGroups, 
                                                        streamHolder, 
                                                        action.lutSource,
                                                        action.creativeLutSource,
                                                        action.progressSettings);
                dialog.showDialog();
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            // The cause is shown so the dialog reports the exception thrown in collectMarkers
            // rather than its ExecutionException wrapper.
            ErrorDialogs.showError(action.frameContext, this.action.window, e1.getCause());
        }
        
    }

    @Override
    protected Void doInBackground() {
        return collectMarkers();
    }

}
