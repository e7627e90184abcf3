/*
 * Mouse listener that requests keyboard focus for its target panel whenever a mouse button is
 * pressed.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FocusOnClickListener extends MouseAdapter {

	final AVMetaDataPanel target;
	FocusOnClickListener(AVMetaDataPanel target) {
		this.target = target;
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		target.requestFocusInWindow();
	}
}
