/*
 * Keeps PopupButton's action and selected state in step with its menu's visibility, and runs the
 * customizer before each showing.
 */
package de.lanteno.swing;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuHandler implements PopupMenuListener
{
    final PopupButton owner;

    PopupMenuHandler(PopupButton owner)
    {
        this.owner = owner;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
        // Disabling the key action while the menu is open stops space or the arrow keys from
        // reopening it.
        owner.popupAction.setEnabled(false);
        if (owner.customizer != null)
        {
            owner.customizer.customizePopup(owner.popupMenu);
        }
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
        // Closing clears the selected state that showPopup set on the button.
        owner.popupAction.setEnabled(true);
        owner.button.setSelected(false);
    }

    public void popupMenuCanceled(PopupMenuEvent e)
    {
        owner.popupAction.setEnabled(true);
    }
}
