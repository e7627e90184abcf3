/*
 * Repaints the whole tree whenever it gains or loses keyboard focus; the navigator argument is not
 * kept.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTree;

class TreeFocusRepainter extends FocusAdapter {

	final JTree tree;

	TreeFocusRepainter(NavigatorPanel2 navigator, JTree tree) {
		this.tree = tree;
	}

	@Override
	public void focusGained(FocusEvent e) {
		tree.repaint();
	}

	@Override
	public void focusLost(FocusEvent e) {
		tree.repaint();
	}

}
