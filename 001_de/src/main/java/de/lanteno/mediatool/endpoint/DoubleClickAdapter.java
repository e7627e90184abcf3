/*
 * Turns an unconsumed left-button double click into a call of the wrapped ActionListener, which
 * receives null instead of an event.
 */
package de.lanteno.mediatool.endpoint;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class DoubleClickAdapter extends MouseAdapter {
	final private ActionListener doubleClickListener;

	DoubleClickAdapter(ActionListener listener) {
		doubleClickListener = listener;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		if (!event.isConsumed() && SwingUtilities.isLeftMouseButton(event)) {
			// Only a count of exactly 2 fires, so a third rapid click (count 3) is ignored.
			if (event.getClickCount() == 2) {
				doubleClickListener.actionPerformed(null);
			}
		}
	}
}
