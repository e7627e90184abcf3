/*
 * Repaints the whole tree whenever it gains or loses keyboard focus, so rendering that depends on
 * focus is redrawn at once.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTree;

class TreeFocusRepainter extends FocusAdapter
{
    final JTree tree;
    final Navigator navigator;

    TreeFocusRepainter(final Navigator navigator, final JTree tree)
    {
        this.navigator = navigator;
        this.tree = tree;
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        tree.repaint();
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        tree.repaint();
    }
}
