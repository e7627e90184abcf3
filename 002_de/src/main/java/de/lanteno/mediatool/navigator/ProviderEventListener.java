/*
 * Handles index events and, when folders are dropped from a provider's index, updates the
 * navigator tree. Only FOLDERS_REMOVED events are acted on, and only for providers that already
 * have a node in their tree model and are currently available. Each removed folder that still has
 * a tree node loses its drill-down state. Removal of the root folder starts a refresh indexing of
 * the root.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.content.FsPath;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class ProviderEventListener extends AbstractEventHandler<IndexEvent> {

    final NavigatorPanel2 navigator;

    ProviderEventListener(NavigatorPanel2 navigator) {
        this.navigator = navigator;
    }

    @Override
    public void handle(IndexEvent event) {
        navigator.log.trace("Processing event {}", event);

        if (event.getType() == IndexEventType.FOLDERS_REMOVED) {
            VolumeProvider provider = event.getProvider();
            NavigatorTreeModel treeModel = navigator.getModelOf(provider);

            // Both conditions guard the whole loop, so removals for a provider with no tree node,
            // or one that is unavailable, are ignored entirely, including a root removal.
            if (treeModel.findNode(provider, false) != null &&
                provider.isAvailable()) {

                for (FsPath folder : event.getRemovedFolders()) {
                    // A null result means no node exists for that folder, so there is no
                    // drill-down to clear.
                    final DefaultMutableTreeNode node = treeModel.findFolderNode(new ProviderPath(provider, folder), true);

                    if (node != null) {
                        // folder removed
                        navigator.removeDrillDown(new TreePath(node.getPath()));
                    }

                    // Checked independently of the node lookup, so a root removal starts
                    // reindexing even when no tree node was found.
                    if (FsPath.ROOT.equals(folder)) {
                        // root folder removed from the index, index it again
                        navigator.log.debug("Deletion of root node for {} in index, refreshing", provider.getName());
                        provider.indexFolder(folder, IndexingMode.REFRESH, false, false, 1000, navigator);
                    }
                }
            }
        }
    }
}
