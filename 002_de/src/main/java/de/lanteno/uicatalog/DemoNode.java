/*
 * Immutable data held as the user object of each demo tree node. The renderer and model read its
 * fields directly.
 */
package de.lanteno.uicatalog;

import java.text.MessageFormat;

class DemoNode {

    final String title;
    final int level;
    final int index;
    final boolean hasChildren;
    final boolean expanded;
    final boolean locked;


    DemoNode(int level, int index, boolean branch, boolean expanded, boolean locked) {
        this.level = level;
        this.index = index;
        this.hasChildren = branch;
        this.expanded = expanded;
        this.locked = locked;

        // Level 0 is titled Root. Otherwise, for example, a branch at level 2 and index 1 becomes
        // "Node 2.1", and a leaf there becomes "Leaf 2.1".
        this.title = level == 0
                ? "Root"
                : MessageFormat.format("{0} {1}.{2}", hasChildren ? "Node" : "Leaf", level, index);
    }
}
