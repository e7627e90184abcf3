/*
 * Opens the popup on a left-button press, taking focus first so the button's key bindings apply
 * afterwards.
 */
package de.lanteno.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseListener extends MouseAdapter
{
	final PopupButton owner;

	PopupMouseListener(PopupButton owner)
	{
		this.owner = owner;
	}

	public void mousePressed(MouseEvent e)
	{
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			owner.button.requestFocusInWindow();
			owner.showPopup();
		}
	}
}
