/*
 * Guava function that maps a tree node to the ViewNode held as its user object;
 * ensureChildrenLoaded uses it to list child folders.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Function;

import javax.annotation.Nullable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class VolumeNodeExtractor implements Function<TreeNode, ViewNode> {

	VolumeNodeExtractor(NavigatorTreeModel model) {
	}

	@Nullable
	public ViewNode extractVolumeData(@Nullable TreeNode input) {
		// Null maps to null; any other node type or user object type throws ClassCastException.
		return input != null ? (ViewNode) ((DefaultMutableTreeNode) input).getUserObject() : null;
	}

	@Nullable
	@Override
	public ViewNode apply(@Nullable TreeNode input) {
		return extractVolumeData(input);
	}
}
