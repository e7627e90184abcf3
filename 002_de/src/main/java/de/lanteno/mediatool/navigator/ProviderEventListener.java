package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.content.FsPath;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Reacts to index events; only FOLDERS_REMOVED is handled.
 */
class ProviderEventListener extends AbstractEventHandler<IndexEvent> {

    final Navigator navigator;

    ProviderEventListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void handle(IndexEvent event) {
        navigator.logger.trace("Processing event {}", event);

        if (event.getType() == IndexEventType.FOLDERS_REMOVED) {
            FileSystemProvider provider = event.getProvider();
            NavigatorTreeModel treeModel = navigator.modelFor(provider);

            // Skipped when the provider has no node in this tree or is not available.
            if (treeModel.findNodeFor(provider, false) != null &&
                provider.isAvailable()) {

                for (FsPath folder : event.getRemovedFolders()) {
                    final DefaultMutableTreeNode node = treeModel.findFolderNode(new ProviderPath(provider, folder), true);

                    // Drill-downs below a removed folder are cleared before it leaves the tree.
                    if (node != null) {
                        // folder removed
                        navigator.clearDrillDownsUnder(new TreePath(node.getPath()));
                    }

                    // The root leaving the index is treated as a reason to index the provider
                    // again.
                    if (FsPath.ROOT.equals(folder)) {
                        // root folder removed from the index, index it again
                        navigator.logger.debug("Deletion of root node for {} in index, refreshing", provider.getName());
                        provider.index(folder, IndexingMode.REFRESH, false, false, 1000, navigator);
                    }
                }
            }
        }
    }
}
