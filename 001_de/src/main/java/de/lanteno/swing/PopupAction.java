/*
 * Key-bound action that opens the owning PopupButton's menu and does nothing while that menu is
 * already visible.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

class PopupAction extends AbstractAction
{
	final JPopupMenu popupMenu;
	final PopupButton owner;

	PopupAction(PopupButton owner, JPopupMenu popup)
	{
		this.owner = owner;
		this.popupMenu = popup;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (!popupMenu.isVisible())
		{
			owner.showPopup();
		}
	}
}
