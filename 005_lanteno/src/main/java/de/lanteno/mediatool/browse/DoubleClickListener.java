/*
 * Fires a NamedAction when its host is double-clicked with the left button, as long as the action
 * is enabled and the event was not already consumed.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.support.actions.NamedAction;
import de.lanteno.swing.events.ClickAdapter;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class DoubleClickListener extends ClickAdapter {

	final NamedAction button;

	DoubleClickListener(MediaPanel parent, NamedAction buttonp) {
		this.button = buttonp;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		if (!e.isConsumed() && (SwingUtilities.isLeftMouseButton(e))) {
			// An even click count triggers the action, so 2 and 4 fire and 3 does not.
			if ((e.getClickCount() % 2) == 0) {
				if (button.isEnabled()) {
					button.actionPerformed(null);
					// Consuming the event keeps other listeners that check isConsumed from acting
					// on the same double-click.
					e.consume();
				}
			}
		}
	}

}
