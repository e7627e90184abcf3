/*
 * Supplies the tree-specific parts of the navigator's drag and drop on top of
 * NavigatorDragSupport, which receives every collaborator passed in. A drop resolves to the user
 * object of the node under the drop point, and a selection to the last selected node's user
 * object. An export wraps the dragged node's folder in an ObjectListTransferable.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.common.context.AppContext;
import de.lanteno.common.event.EventBus;
import de.lanteno.app.desktop.Application;
import de.lanteno.content.Folder;

import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.prefs.Preferences;
import de.lanteno.scheduling.Scheduler;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class NavigatorTransferHandler extends NavigatorDragSupport {

    NavigatorTransferHandler(final JTree tree,
                             MountPointRegistry mountPointRegistry, ProviderRegistry providerRegistry,
                             EventBus eventBus, Scheduler scheduler,
                             MetadataCache metadataCache,
                             MediaItemService mediaItemService,
                             Preferences preferences, Application application,
                             ApplicationContext applicationContext, AppContext appContext) {

        super(tree, mountPointRegistry, providerRegistry, eventBus, scheduler, metadataCache, mediaItemService, preferences, application, applicationContext, appContext);
    }

    @Override
    protected Object getDropData(final TransferHandler.TransferSupport support) {
        // A missing drop location or drop path returns null instead of throwing; the first case
        // logs a warning, the second only a debug message.
        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
        if (dropLocation == null) {
            log.warn("cant import. dropLocation null");
            return null;
        }

        final TreePath dropPath = dropLocation.getPath();
        if (dropPath == null) {
            log.debug("cant import. TreePath null");
            return null;
        }

        DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode) dropPath.getLastPathComponent();
        return targetNode.getUserObject();
    }

    @Override
    protected Object getSelectedData(Object data) {
        // When nothing is selected, the data passed in is returned unchanged.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) getTree().getLastSelectedPathComponent();
        if (selectedNode != null) {
            return selectedNode.getUserObject();
        }
        return data;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        JTree tree = (JTree) c;

        // A path stored in the tree's "de.lanteno.ui.dndArmedPath" client property takes
        // precedence; the selection path is used only when that property is absent.
        TreePath p = (TreePath) tree.getClientProperty("de.lanteno.ui.dndArmedPath");
        if (p == null) {
            p = tree.getSelectionPath();
        }

        Folder selectedFolder = dataAt(p);
        // Returning a null Transferable means Swing starts no export, so a node that yields no
        // folder cannot be dragged or copied.
        if (selectedFolder == null) {
            return null;
        }

        return new ObjectListTransferable(selectedFolder);
    }

    /**
     * A null path yields null; otherwise the last component's user object is converted through
     * toDirectory.
     */
    private Folder dataAt(TreePath pathForDrag) {
        if (pathForDrag == null) {
            return null;
        }
        Object node = pathForDrag.getLastPathComponent();

        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
        Object objectInNode = treeNode.getUserObject();

        return toDirectory(objectInNode);
    }

    /**
     * Casts the component held by the superclass, so this handler works only when installed on a
     * JTree.
     */
    public
    JTree getTree() {
        return (JTree) getComponent();
    }

}
