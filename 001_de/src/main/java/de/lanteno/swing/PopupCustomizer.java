/*
 * Hook that fills or adjusts a PopupButton's menu just before it is shown.
 */
package de.lanteno.swing;

import javax.swing.JPopupMenu;

public interface PopupCustomizer
{
    void customizePopup(JPopupMenu menu);
}
