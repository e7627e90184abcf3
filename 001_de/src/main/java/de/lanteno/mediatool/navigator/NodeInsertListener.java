/*
 * Reacts to nodes inserted into a navigator tree model. For an available volume it starts a
 * FolderMediaLoader unless the volume is the default system one, then asks the provider to index
 * its root. For a folder whose info equals the panel's active volume, it reveals, scrolls to and
 * selects the new node in the tree for that node's category.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.VolumeProvider;

import de.lanteno.swing.TreeModelAdapter;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class NodeInsertListener extends TreeModelAdapter {

    final NavigatorPanel2 panel;

    NodeInsertListener(NavigatorPanel2 panel) {
        this.panel = panel;
    }

    @Override
    public void treeNodesInserted(TreeModelEvent event) {
        // Each inserted child is assumed to be a DefaultMutableTreeNode; any other node type fails
        // the cast.
        Object[] objects = event.getChildren();

        for (int i = 0, max = objects.length; i < max; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) objects[i];
            Object userObject = node.getUserObject();

            if (userObject instanceof ViewVolume) {
                ViewVolume volume = (ViewVolume) userObject;
                VolumeProvider provider = volume.getProvider();

                // Disconnected volumes are only logged, neither scanned for media nor indexed.
                if (provider.isAvailable()) {
                    try {

                        Folder root = provider.getVolume().getRoot();
                        MountPath mountPoint = root.adaptTo(MountPath.class);

                        if (!provider.isDefaultSystemVolume()) {
                            new FolderMediaLoader(this, root, mountPoint, volume, node, provider).execute();
                        }

                        panel.log.debug("Ensuring {} is indexed", volume);
                        // Indexing runs for every available volume, including the default system
                        // volume that gets no loader.
                        provider.indexFolder(FsPath.ROOT, IndexingMode.NORMAL, false, false, 1, panel, MetadataType.FILE_DATA);

                    } catch (Exception ex) {
                        // Any exception from reading the root or starting the work is logged, so
                        // the remaining inserted nodes are still processed.
                        panel.log.error("Error getting system id metadata for root of " + provider, ex);
                    }
                } else {
                    panel.log.debug("{} not connected. Not indexing.", volume);
                }
            } else if (userObject instanceof ViewFolder) {

                ViewFolder folder = (ViewFolder) userObject;

                if (panel.activeVolume != null && folder.getInfo().equals(panel.activeVolume)) {
                    TreePath finalPath = new TreePath(node.getPath());
                    PanelType type = panel.getModelFor(finalPath).getCategory();
                    final JTree tree = panel.trees.get(type);

                    // Deferred with invokeLater so the reveal runs after the current model event
                    // has reached all its listeners, including the tree's own.
                    SwingUtilities.invokeLater(() -> {
                        tree.makeVisible(finalPath);
                        tree.scrollPathToVisible(finalPath);
                        tree.getSelectionModel().setSelectionPath(finalPath);
                    });
                }
            }
        }
    }
}
