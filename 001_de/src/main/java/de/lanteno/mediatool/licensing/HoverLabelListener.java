/*
 * Mouse listener that makes a given label visible while the pointer is over the component it is
 * attached to, and hides it again when the pointer leaves or a mouse button is released.
 */
package de.lanteno.mediatool.licensing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

class HoverLabelListener extends MouseAdapter {
	
	final JLabel hoverLabel;
	
	final WelcomeMainState welcomeState;
	
	HoverLabelListener(WelcomeMainState welcomeState, JLabel label) {
		super();
		this.welcomeState = welcomeState;
		this.hoverLabel = label;
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		hoverLabel.setVisible(true);
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		hoverLabel.setVisible(false);
	}
	
	
	@Override
	public void mouseReleased(MouseEvent e) {
		hoverLabel.setVisible(false);
	}
}
