package de.lanteno.mediatool.navigator;

import de.lanteno.base.Pair;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.FolderEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.ProviderPath;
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
    public void handle(IndexEvent event)
    {
        FileSystemProvider provider = event.getProvider();
        if (model.isProviderVisible(provider))
        {
            NavigatorTreeModel.log.trace("Processing event {}", event);
            // Each event type is handled separately; types not matched here are ignored.
            if (event.getType() == IndexEventType.FOLDERS_REMOVED)
            {
                for (FsPath removedFolder : event.getRemovedFolders())
                {
                    // The volume node is kept, but its folder data is cleared and all its children
                    // are dropped. The return skips any other removed folders in the same event.
                    if (FsPath.ROOT.equals(removedFolder))
                    {
                        /*
                         * root folder of FileSystemProvider was removed, update NavigatorTree
                         * ViewVolume!
                         */
                        NavigatorTreeModel.log.debug(MediaManager.CONTROL_FLOW_MARKER, "Refreshing volume provider {} in tree due to event {}", provider, event);
                        NavigatorTreeModel.log.debug("Root folder of volume {} was removed, updating treenode", provider);
                        DefaultMutableTreeNode node = model.findNodeFor(provider, false);
                        node.setUserObject(new ViewVolume(provider, null));
                        node.removeAllChildren();
                        // Children were removed on the node directly, bypassing the model. The
                        // structure-change notice is what makes the tree drop them.
                        model.nodeChanged(node);
                        model.nodeStructureChanged(node);
                        return;
                    }
                    else
                    {
                        ProviderPath removedFolderVolumePath = new ProviderPath(provider, removedFolder);
                        NavigatorTreeModel.log.debug(MediaManager.CONTROL_FLOW_MARKER, "Removing folder node for {} due to event {}", removedFolderVolumePath, event);
                        model.removeFolderNode(removedFolderVolumePath);
                    }
                }
            }
            else if (event.getType() == IndexEventType.FOLDERS_ADDED)
            {
                for (FolderEntry addedFolder : event.getAddedFolders())
                {
                    // The root folder never becomes a child node; it updates the volume node
                    // instead.
                    if (FsPath.ROOT.equals(addedFolder.getPath()) == false)
                    {
                        ViewFolder newFolder = new ViewFolder(provider, addedFolder);
                        NavigatorTreeModel.log.debug(MediaManager.CONTROL_FLOW_MARKER, "Adding folder node for {} due to event {}", newFolder.getId(), event);
                        model.addFolderNode(newFolder);
                    }
                    else
                    {
                        /* the root folder was added: the volume node itself takes the new folder data */
                        DefaultMutableTreeNode node = model.findNodeFor(provider, false);
                        node.setUserObject(new ViewVolume(provider, addedFolder));
                        model.nodeChanged(node);
                    }
                }
            }
            else if (event.getType() == IndexEventType.FOLDERS_MODIFIED)
            {
                for (Pair<?, FolderEntry> modifiedFolder : event.getModifiedFolders())
                {
                    NavigatorNode changedNode = NavigatorNode.create(provider, modifiedFolder.second);
                    NavigatorTreeModel.log.debug(MediaManager.CONTROL_FLOW_MARKER, "Updating node for {} due to event {}", changedNode.getId(), event);
                    DefaultMutableTreeNode node = model.findFolderNode(changedNode.getId(), false);
                    if (node != null)
                    {
                        NavigatorNode userObject = (NavigatorNode) node.getUserObject();
                        boolean nodeWasLoaded = userObject.isLoaded();
                        // Each change creates a new user object, so the loaded flag is copied
                        // over. Without it, the children already in the tree would be loaded again
                        // and the node would no longer count as a leaf correctly.
                        changedNode.setLoaded(nodeWasLoaded);
                        node.setUserObject(changedNode);
                        model.nodeChanged(node);
                    }
                }
            }
            else if (event.getType() == IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED)
            {
                // Looked up without loading; only nodes already in the tree get their children
                // loaded now.
                DefaultMutableTreeNode node = model.findFolderNode(new ProviderPath(provider, event.getTrigger().getFolderPath()), false);
                if (node != null)
                {
                    model.expandNode(node, false, false);
                }
            }
        }
    }
}
