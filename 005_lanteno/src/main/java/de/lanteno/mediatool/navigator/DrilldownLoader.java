/*
 * Loads the media containers under a newly inserted volume's root folder off the event thread, and
 * then, back on the event thread, may switch that volume's tree node to drill-down. The insert
 * listener creates and executes it, and it reaches the navigator's media library, log and
 * selection tracker through that listener.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.common.util.SingleSelection;
import de.lanteno.content.Folder;

import de.lanteno.media.components.library.MediaContainer;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.SystemIdItem;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class DrilldownLoader extends SwingWorker {

    final Folder mediaObject;
    final SystemIdItem deviceInfo;
    final ViewVolume folder;
    final DefaultMutableTreeNode node;
    final MediaProvider container;
    final TreeNodeInsertListener listener;

    DrilldownLoader(TreeNodeInsertListener listener, Folder mediaObject, SystemIdItem deviceInfo, ViewVolume folder, DefaultMutableTreeNode node, MediaProvider container) {
        this.mediaObject = mediaObject;
        this.deviceInfo = deviceInfo;
        this.folder = folder;
        this.node = node;
        this.container = container;
        this.listener = listener;
    }

    /**
     * Called from doInBackground, so the library query runs on the worker thread.
     */
    protected Set<MediaContainer> getContainers() {
        return listener.navigator.mediaLibrary.getContainers(mediaObject, false, true);
    }

    @Override
    protected void done() {
        try {
            // Returns at once because done runs only after doInBackground has finished; a failure
            // inside getContainers arrives here as an ExecutionException.
            Set<MediaContainer> containers = (Set<MediaContainer>) get();

            // All three must hold: drill-down enabled in the device settings, removable media, and
            // at least one container found.
            if (deviceInfo.getSettings().isDrillDownEnabled() &&
                    deviceInfo.isRemovableMedia() &&
                    !containers.isEmpty()) {
                listener.navigator.log.debug("Toggling media device {} ({}) as drilldown", folder.getName(), containers);

                TreePath path = new TreePath(node.getPath());
                // Only a collapsed node is switched, and its path is then recorded with the
                // selection tracker as a single selection.
                if (!listener.navigator.isExpanded(path)) {
                    listener.navigator.isDrillDown(path);
                    listener.navigator.selectionTracker.record(new SingleSelection(path));
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            listener.navigator.log.error("Error retrieving folder media containers for root of {}", container, e);
        }
    }

    @Override
    protected Object doInBackground() {
        return getContainers();
    }
}
