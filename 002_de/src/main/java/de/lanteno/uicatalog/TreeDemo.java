/*
 * Sample set showing one JTree over a freshly randomized DemoTreeModel, drawn by
 * DemoTreeCellRenderer.
 */
package de.lanteno.uicatalog;

import javax.swing.JTree;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeDemo extends SampleSet {

    private static final Logger log = LoggerFactory.getLogger(TreeDemo.class);

    public TreeDemo() {
        super("Trees");

        addItem(TreeDemo::createFileTree, growXConstraints(), "File Tree");
    }


    /**
     * Each call builds a new random model, so repeated calls give differently shaped trees.
     */
    public static JTree createFileTree() {

        final DemoTreeModel model = new DemoTreeModel();

        final JTree tree = new JTree(model);
        tree.setName("Demo Tree");
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new DemoTreeCellRenderer());
        // With the root hidden, its level-one children form the top rows. Non-opaque painting lets
        // the parent's background show behind the cells.
        tree.setRootVisible(false);
        tree.setOpaque(false);

        return tree;
    }

}
