/*
 * Builds a random demo tree recursively in the constructor. Leaf status comes from each DemoNode's
 * hasChildren flag rather than from its child count.
 */
package de.lanteno.uicatalog;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

class DemoTreeModel extends DefaultTreeModel {

    DemoTreeModel() {
        super(createNode(0, 0), true);
    }

    private static DefaultMutableTreeNode createNode(int level, int index) {

        // The root is always a branch and levels above 3 are always leaves. Levels 1 to 3 branch
        // when random exceeds 0.2, so the deepest possible node sits at level 4.
        final boolean branch = level == 0
                ? true
                : level > 3
                ? false
                : Math.random() > 0.2;

        final boolean expanded = Math.random() > 0.7;
        final boolean locked = Math.random() > 0.7;

        final DemoNode obj = new DemoNode(level, index, branch, expanded, locked);
        final DefaultMutableTreeNode node = new DefaultMutableTreeNode(obj);

        if (branch) {
            // floor(random*5)+3 gives 3 to 7 children. For example, random 0.5 yields 2 + 3 = 5
            // children, indexed 0 to 4.
            final double childrenCount = Math.floor(Math.random() * 5) + 3;

            for (int i = 0; i < childrenCount; i++) {
                node.add(createNode(level + 1, i));
            }
        }

        return node;
    }

    @Override
    public boolean isLeaf(Object node) {
        final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
        final DemoNode nodeObj = (DemoNode) treeNode.getUserObject();
        return !nodeObj.hasChildren;
    }
}
