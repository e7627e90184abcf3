/*
 * Scans a folder for known media file system structures on a background thread. Back on the event
 * thread, it switches the matching tree node into drill-down mode when the folder is the root of a
 * removable mount point. doInBackground runs the scan through findStructures, and done reads the
 * result with get, so the tree is touched only after the scan has finished.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.media.av.codec.MediaIndex;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.content.Folder;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class DrilldownDetector extends SwingWorker {
    final Folder resource;
    final MountPointPath provider;
    final ViewVolume folderNode;
    final DefaultMutableTreeNode treeNode;
    final NodesInsertedListener navigator;

    DrilldownDetector(NodesInsertedListener navigator, Folder resource, MountPointPath provider, ViewVolume folderNode, DefaultMutableTreeNode node) {
        this.navigator = navigator;
        this.resource = resource;
        this.provider = provider;
        this.folderNode = folderNode;
        this.treeNode = node;
    }

    /**
     * Protected, so a subclass can replace the scan.
     */
    protected Set<MediaIndex> findStructures() {
        return MediaIndex.findStructures(resource);
    }

    @Override
    protected void done() {
        try {
            // get does not block here, because done runs only after the background work has
            // completed; a failed scan surfaces as ExecutionException.
            Set<MediaIndex> structures = (Set<MediaIndex>) get();
            // All three conditions must hold: a non-removable mount point, a non-root path or an
            // empty set leaves the tree unchanged.
            if (provider.getMountPoint().isRemovable() && provider.isRoot() && !structures.isEmpty()) {
                navigator.owner.logger.debug("Toggling media device {} ({}) as drilldown", folderNode.getName(), structures);
                navigator.owner.toggleDrillDown(new TreePath(treeNode.getPath()));
            }
        }
        catch (InterruptedException e) {
            // ignored
        }
        catch (ExecutionException e) {
            navigator.owner.logger.error("Error detecting media file system structures");
        }
    }

    @Override
    protected Object doInBackground() {
        return findStructures();
    }
}
