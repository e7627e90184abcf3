/*
 * Selects a renamed folder in the navigator tree of its category when the rename event asks for
 * auto-selection. It maps the new folder to its volume provider, gets that provider's tree model
 * and looks up the node for the new path. If no node is found, the folder is stored as the
 * navigator's active volume instead.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.mediatool.events.FolderRenameEvent;
import de.lanteno.content.Folder;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class FolderRenamedListener extends AbstractEventHandler<FolderRenameEvent> {
    final NavigatorPanel2 navigator;

    FolderRenamedListener(NavigatorPanel2 navigator) {
        this.navigator = navigator;
    }

    @Override
    public void handle(FolderRenameEvent renameEvent) {
        navigator.log.debug("Folder renamed {}", renameEvent);

        Folder newFolder = renameEvent.getNewFolder();
        renameEvent.getOldFolder();

        if (renameEvent.getAutoSelect()) {
            try {
                // Any exception from adaptTo or the lookups below is rethrown unchecked, with the
                // original message appended to the prefix.
                VolumeProvider provider = newFolder.adaptTo(VolumeProvider.class);
                NavigatorTreeModel treeModel = navigator.getModelOf(provider);

                // select folder in tree after it has been renamed
                DefaultMutableTreeNode folderNode = treeModel.findFolderNode(new ProviderPath(provider, newFolder.getPath()), false);

                if (folderNode != null) {
                    final TreePath path = new TreePath(folderNode.getPath());
                    // The tree is picked by the model's category, so the model and the displayed
                    // tree must share that key.
                    JTree tree = navigator.trees.get(treeModel.getCategory());

                    // Making the path visible first expands its ancestors; selecting and then
                    // scrolling brings the node on screen.
                    tree.makeVisible(path);
                    tree.getSelectionModel().setSelectionPath(path);
                    tree.scrollPathToVisible(path);
                }
                else {
                    navigator.activeVolume = newFolder;
                }
            } catch (Exception e) {
                throw new RuntimeException("Error retrieving provider:" + e.getMessage(), e);
            }
        }
    }
}
