/*
 * Reacts to nodes inserted into a navigator tree model. A volume whose provider is syncing gets an
 * indexing task on its root. When the auto drill-down preference is on and the provider is not
 * enabled, it also gets a DrilldownLoader that may later switch its node to drill-down. A folder
 * node matching the navigator's current folder is revealed and selected in its tree.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.media.components.mediamanager.IndexLevel;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.SystemIdItem;
import de.lanteno.media.components.mediamanager.TaskPriority;
import de.lanteno.swing.TreeModelAdapter;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreeNodeInsertListener extends TreeModelAdapter {

    final NavigatorPanel2 navigator;

    TreeNodeInsertListener(NavigatorPanel2 navigator) {
        this.navigator = navigator;
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e) {
        // Each inserted child is handled on its own; only volume and folder user objects are acted
        // on.
        for (Object o : e.getChildren()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
            Object n = node.getUserObject();

            if (n instanceof ViewVolume) {
                ViewVolume folder = (ViewVolume) n;

                final MediaProvider container = folder.getProvider();

                if (container.isSyncing()) {
                    // An exception anywhere in this block is logged, and the loop goes on to the
                    // next inserted node.
                    try {
                        final Folder mediaObject = container.getStore().getDirectory();

                        SystemIdItem deviceInfo = mediaObject.getMetadata(SystemIdItem.class);

                        if (navigator.preferences.getConfig().getBoolean("navigator.autoCameraDrillDown") &&
                                !container.isEnabled()) {
                            // The loader runs asynchronously, so the index task below is submitted
                            // without waiting for it.
                            new DrilldownLoader(this, mediaObject, deviceInfo, folder, node, container).execute();
                        }

                        navigator.log.debug("Ensuring {} is indexed", folder);
                        // Submitted for every syncing volume whatever the drill-down outcome,
                        // starting at the root path with normal priority and the FILE_DATA index
                        // level.
                        container.submitTask(FsPath.ROOT,
                                TaskPriority.NORMAL,
                                false, false, 1,
                                navigator, IndexLevel.FILE_DATA);
                    } catch (Exception ex) {
                        navigator.log.error("Error getting system id metadata for root of {}", container, ex);
                    }
                } else {
                    navigator.log.debug("{} not connected. Not indexing.", folder);
                }
            } else if (n instanceof ViewFolder) {
                final ViewFolder dir = (ViewFolder) n;

                // When the navigator has no current folder, the null check skips selection
                // entirely.
                if ((navigator.folder != null) && (dir.getDirectory().equals(navigator.folder))) {
                    final TreePath path = new TreePath(node.getPath());

                    // The tree is found by the key of the model that owns this path.
                    final JTree tree = navigator.trees.get(navigator.getModelFor(path).getKey());

                    // Deferred to a later event-queue turn so it runs after the insert
                    // notification has finished; it then makes the row visible, scrolls to it and
                    // selects it.
                    SwingUtilities.invokeLater(
                            () -> {
                                tree.makeVisible(path);
                                tree.scrollPathToVisible(path);
                                tree.getSelectionModel().setSelectionPath(path);
                            });
                }
            }
        }
    }
}
