/*
 * Connects the navigator JTree to the drag-and-drop handling of AbstractDropHandler. On import it
 * turns the tree's drop location into the user object of the node under the pointer. On export it
 * wraps the selected node's folder in a FileTransferable. Every tree node is cast to
 * DefaultMutableTreeNode, so the tree model must contain only that node type.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.Folder;
import de.lanteno.locks.LockFactory;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.storage.AppStorage;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class NavigatorTransferHandler extends AbstractDropHandler {
	
	NavigatorTransferHandler(JTree tree, DeviceManager deviceManager,
			MediaManager mediaManager, EventBus eventBus, SchedulerService schedulerService,
			MediaCache mediaCache, LockFactory lockFactory,
			SwingApplication application, AppStorage configuration) {
		super(tree, deviceManager, mediaManager, eventBus, schedulerService, mediaCache, lockFactory, application, configuration);
	}

	@Override
	protected Object findDropTarget(TransferSupport support) {
		// The cast holds because the component is a JTree, whose drop locations are
		// JTree.DropLocation.
		JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
		
		if (dropLocation == null) {
			logger.warn("cant import. dropLocation null");
			return null;
		}
		
		TreePath path = dropLocation.getPath();
		
		// A null path means the drop point is not over any row, so there is no target.
		if (path == null) {
			logger.debug("cant import. TreePath null");
			return null;
		}
		
		DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		Object targetObject = targetNode.getUserObject();
		return targetObject;
	}
	
	// use the selected node in the tree as target when there is one
	@Override
	protected Object findTarget(Object target) {
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) getTree().getLastSelectedPathComponent();
		if (n != null) {
			target = n.getUserObject();
		}
		return target;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {		
		JTree tree = (JTree) c;
		TreePath path = tree.getSelectionPath();
		
		// There is no transferable when nothing is selected or when getFolder yields null for the
		// node, and returning null from createTransferable means no drag starts.
		Folder file = getFileFromPath(path);
		
		if (file == null) {
			return null;
		}
		
		return new FileTransferable(file);
	}
	
	private Folder getFileFromPath(TreePath path) {
		if (path == null) {
			return null;
		}
		
		DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		return getFolder(pathNode.getUserObject());
	}

	public JTree getTree() {
		return (JTree) getComponent();
	}

}
