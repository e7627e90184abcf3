/*
 * Keeps a navigator tree model in step with folder index events for the volumes it shows. Events
 * for providers the model does not treat as relevant are ignored. Otherwise the event type picks
 * one branch: removed folders delete nodes, added folders insert sorted nodes, modified folders
 * swap node data in place, and a processed update request reloads a folder's children. Removing or
 * adding a volume's root folder changes the volume node itself rather than a folder node.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.base.Pair;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.content.FsPath;
import de.lanteno.swing2.AbstractEventHandler;

import javax.swing.tree.DefaultMutableTreeNode;

class FolderEventHandler extends AbstractEventHandler<IndexEvent>
{
    final NavigatorTreeModel model;

    FolderEventHandler(final NavigatorTreeModel m)
    {
        this.model = m;
    }

    @Override
    protected void handle(IndexEvent event)
    {
        VolumeProvider provider = event.getProvider();
        if (model.isProviderRelevant(provider))
        {
            NavigatorTreeModel.log.trace("Processing event {}", event);
            if (event.getType() == IndexEventType.FOLDERS_REMOVED)
            {
                for (FsPath removedFolder : event.getRemovedFolders())
                {
                    // A removed root means the whole volume lost its index data, so the volume
                    // node is reset instead of being removed from the tree.
                    if (FsPath.ROOT.equals(removedFolder))
                    {
                        /*
                         * root folder of VolumeProvider was removed, update NavigatorTree
                         * ViewVolume!
                         */
                        NavigatorTreeModel.log.debug("Refreshing volume provider {} in tree due to event {}", provider, event);
                        NavigatorTreeModel.log.debug("Root folder of volume {} was removed, updating treenode", provider);
                        DefaultMutableTreeNode node = model.findNode(provider, false);
                        if (node == null)
                        {
                            return;
                        }
                        // The volume keeps its provider but gets no folder data, and its children
                        // are dropped. Both change and structure-change notifications are sent, so
                        // the label and the subtree are rebuilt in the view.
                        node.setUserObject(new ViewVolume(provider, null));
                        node.removeAllChildren();
                        model.nodeChanged(node);
                        model.nodeStructureChanged(node);
                        // Returning here, as in the missing-node case above, ends processing of
                        // any later entries in this event's removed folder list.
                        return;
                    }
                    else
                    {
                        // Other removed folders are keyed by provider and path; removeFolderNode
                        // only logs a warning when the node is not in the tree.
                        ProviderPath removedFolderVolumePath = new ProviderPath(provider, removedFolder);
                        NavigatorTreeModel.log.debug("Removing folder node for {} due to event {}", removedFolderVolumePath, event);
                        model.removeFolderNode(removedFolderVolumePath);
                    }
                }
            }
            else if (event.getType() == IndexEventType.FOLDERS_ADDED)
            {
                for (FolderIndexEntry addedFolder : event.getAddedFolders())
                {
                    // Non-root folders get a node under their parent; addFolderNode loads the
                    // parent lazily and gives an existing node with the same id the new data.
                    if (FsPath.ROOT.equals(addedFolder.getLocation()) == false)
                    {
                        ViewFolder newFolder = new ViewFolder(provider, addedFolder);
                        NavigatorTreeModel.log.debug("Adding folder node for {} due to event {}", newFolder.getKey(), event);
                        model.addFolderNode(newFolder);
                    }
                    else
                    {
                        /* the root folder was added: the volume node itself takes the new folder data */
                        DefaultMutableTreeNode node = model.findNode(provider, false);
                        // A new volume gets its node only once its root is indexed, with that entry.
                        if (node != null)
                        {
                            node.setUserObject(new ViewVolume(provider, addedFolder));
                            model.nodeChanged(node);
                        }
                    }
                }
            }
            else if (event.getType() == IndexEventType.FOLDERS_MODIFIED)
            {
                for (Pair<?, FolderIndexEntry> modifiedFolder : event.getModifiedFolders())
                {
                    // A fresh view node is built from the second element of the pair, the modified
                    // entry; the first element is not used.
                    ViewNode changedNode = ViewNode.create(provider, modifiedFolder.second);
                    NavigatorTreeModel.log.debug("Updating node for {} due to event {}", changedNode.getKey(), event);
                    DefaultMutableTreeNode node = model.findFolderNode(changedNode.getKey(), false);
                    if (node != null)
                    {
                        ViewNode userObject = (ViewNode) node.getUserObject();
                        // The old node's loaded flag is carried over, so an already listed folder
                        // is not treated as unloaded and expandNode does not list its children
                        // again.
                        boolean nodeWasLoaded = userObject.isLoaded();
                        changedNode.setLoaded(nodeWasLoaded);
                        node.setUserObject(changedNode);
                        model.nodeChanged(node);
                    }
                }
            }
            else if (event.getType() == IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED)
            {
                // Only a node that already exists is refreshed; this lookup does not load missing
                // folders.
                DefaultMutableTreeNode node = model.findFolderNode(new ProviderPath(provider, event.getTrigger().getPath()), false);
                if (node != null)
                {
                    model.ensureChildrenLoaded(node, false, false, IndexingMode.NORMAL);
                }
            }
        }
    }
}
