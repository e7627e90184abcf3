/*
 * Mouse listener on the time code label: a press switches the panel to its editable field, clears
 * focusedByKey, pauses the player and resends the press to the field so the click acts on the
 * field that replaced the label.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseForwardingAdapter extends MouseAdapter {

	final TimeCodePanel panel;
	final MediaPlayerControls owner;


	MouseForwardingAdapter(TimeCodePanel panel, MediaPlayerControls owner) {
		super();
		this.panel = panel;
		this.owner = owner;
	}


	@Override
	public void mousePressed(MouseEvent e) {
		this.panel.focusedByKey = false;
		this.panel.showField();
		this.panel.owner.player.pause();
		redispatch(e);
	}


	private void redispatch(MouseEvent e) {
		// A copy is needed because dispatchEvent delivers to the component given as source; every
		// other value of the press is copied unchanged.
		MouseEvent clone = new MouseEvent(
				panel.field,
				e.getID(),
				e.getWhen(),
				e.getModifiers(),
				e.getX(),
				e.getY(),
				e.getXOnScreen(),
				e.getYOnScreen(),
				e.getClickCount(),
				e.isPopupTrigger(),
				e.getButton());
		MediaPlayerControls.log.debug("converted event: {}", clone);
		panel.field.dispatchEvent(clone);
	}

}
