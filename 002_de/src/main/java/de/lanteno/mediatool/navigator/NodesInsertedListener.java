/*
 * Reacts to nodes added to the navigator tree model. For an inserted volume node, it computes the
 * drilldown state and asks the provider to ensure indexing. An inserted folder node that matches
 * the owner's current folder is revealed and selected in its volume's tree after the current event
 * has been handled.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.Folder;
import de.lanteno.files.IndexScope;
import de.lanteno.files.Location;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.swing.TreeModelAdapter;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class NodesInsertedListener extends TreeModelAdapter {
	final Navigator owner;
	
	NodesInsertedListener(Navigator owner) {
		this.owner = owner;
	}
	
	@Override
	public void treeNodesInserted(TreeModelEvent e) {
		Object[] children = e.getChildren();
		
		for (int i = 0, size = children.length; i < size; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children[i];
			Object userObject = child.getUserObject();
			if (userObject instanceof ViewVolume) {
				final ViewVolume viewVolume = (ViewVolume) userObject;
				FileSystemProvider provider = viewVolume.getProvider();
				
				// Failures are logged per node, so one failing volume does not stop the remaining
				// inserted children from being handled.
				try {
					Location l = provider.getLocation();
					Folder rootFolder2 = l.getRootFolder();
					
					MountPointPath mountPoint = rootFolder2.adaptTo(MountPointPath.class);
					
					DrilldownDetector d = new DrilldownDetector(this,
							rootFolder2, mountPoint, viewVolume, child);
					// run is called directly, so detection happens on the thread that delivers the
					// model event and finishes before indexing is requested.
					d.run();
					
					owner.logger.debug("Ensuring {} is indexed", viewVolume);
					provider.ensureIndexed(IndexScope.DEFAULT, IndexingMode.NORMAL, false, false, 1, owner, MetadataType.FILE_DATA);

					
				} catch (Exception ex) {
					owner.logger.error("Error getting system id metadata for root of " + provider, ex);
				}
				
				
			} else if (userObject instanceof ViewFolder) {
				ViewFolder viewFolder = (ViewFolder) userObject;
				
				if (owner.folder != null && viewFolder.getFolder().equals(owner.folder)) {
					TreePath treePath = new TreePath(child.getPath());
					
					// The inserted node's path identifies its volume, and that volume's id
					// selects, from owner.trees, the JTree that shows it.
					ViewVolume v = owner.modelForPath(treePath);
					final JTree jTree = (JTree) owner.trees.get(v.getId());
					
					// Deferred with invokeLater so the tree finishes handling the insertion before
					// the path is expanded, scrolled to and selected.
					SwingUtilities.invokeLater(() -> {
						jTree.makeVisible(treePath);
						jTree.scrollPathToVisible(treePath);
						jTree.getSelectionModel().setSelectionPath(treePath);
					});
				}
			}
		}
	}
}
