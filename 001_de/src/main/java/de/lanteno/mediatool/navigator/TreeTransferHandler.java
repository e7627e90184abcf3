/*
 * Adapts FileDropHandler to a JTree. A drop resolves to the user object of the node under the drop
 * location. A given target is replaced by the selected node's user object when there is one. A
 * drag exports the armed or selected node's folder as a NodeTransferable.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.content.Folder;
import de.lanteno.e.LockFactory;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.scheduling.SchedulerService;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeTransferHandler extends FileDropHandler {

    TreeTransferHandler(JTree tree,
            MountPointRegistry mountPoints, IndexControl indexControl,
            EventBus events, SchedulerService runnables,
            MediaMetadataCache storage, DescriptiveMetadataStore nameStore,
            LockFactory locks, SwingApplication swing, CustomConfigLoader configLoader, AppStore store) {

        super(tree, mountPoints, indexControl, events, runnables, storage, nameStore, locks, swing, configLoader, store);
    }

    @Override
    protected Object resolveTarget(TransferHandler.TransferSupport transferSupport) {
        // Assumes the handler is installed on a JTree, whose drop locations are
        // JTree.DropLocation.
        JTree.DropLocation location = (JTree.DropLocation) transferSupport.getDropLocation();
        DefaultMutableTreeNode targetNode;

        // A missing location or path returns null instead of throwing.
        if (location == null) {
            log.warn("cant import. dropLocation null");
            return null;
        }

        TreePath path = location.getPath();

        if (path == null) {
            log.debug("cant import. TreePath null");
            return null;
        }

        targetNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        return targetNode.getUserObject();
    }

    @Override
    protected Object resolveTarget(Object target) {
        // the selected node, if any, takes precedence over the given target
        DefaultMutableTreeNode selectedFolderTreeNode = (DefaultMutableTreeNode) getTree().getLastSelectedPathComponent();
        // Without a selection the given target is kept unchanged.
        if (selectedFolderTreeNode != null) {
            target = selectedFolderTreeNode.getUserObject();
        }
        return target;
    }

    @Override
    public Transferable createTransferable(JComponent component) {
        JTree tree = (JTree) component;
        // A path stored under this client property, when present, is exported instead of the
        // selection.
        TreePath path = (TreePath) tree.getClientProperty("de.lanteno.ui.dndArmedPath");

        if (path == null) {
            path = tree.getSelectionPath();
        }

        Folder media = toMedia(path);

        // Returning null from createTransferable means Swing starts no transfer, e.g. with no
        // selection or a node that resolves to no folder.
        if (media == null) {
            return null;
        }

        // Only a single folder is exported.
        return new NodeTransferable(media);
    }

    private Folder toMedia(TreePath path) {
        if (path == null) {
            return null;
        }

        DefaultMutableTreeNode selectedFolderTreeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object userObject = selectedFolderTreeNode.getUserObject();

        // Turning the user object into a folder is left to the inherited resolveFolder.
        return resolveFolder(userObject);
    }

    public JTree getTree() {
        // The cast assumes the handler's component is the tree it was built for.
        return (JTree) getComponent();
    }
}
