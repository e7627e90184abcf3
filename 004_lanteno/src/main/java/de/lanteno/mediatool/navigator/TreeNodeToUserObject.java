/*
 * Guava function that turns DefaultMutableTreeNode instances into their VolumePathNode user
 * objects, so Iterators.transform can map a node's children. null maps to null, and any other node
 * or user-object type fails with ClassCastException.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Function;

import javax.annotation.Nullable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class TreeNodeToUserObject implements Function<TreeNode, VolumePathNode> {

  final NavigatorTreeModel owner;

  TreeNodeToUserObject(NavigatorTreeModel owner) { 
    this.owner = owner; 
  }

  public @Nullable VolumePathNode userObjectOf(
      @Nullable TreeNode node) {
    return node != null 
        ? (VolumePathNode) ((DefaultMutableTreeNode) node).getUserObject()
        : null;
  }

  @Override
  public @Nullable VolumePathNode apply(@Nullable TreeNode node) {
    return userObjectOf(node);
  }
  
}
