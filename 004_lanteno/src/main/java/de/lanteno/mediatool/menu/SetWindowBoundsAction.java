/*
 * Developer action that reads a colon-separated size or bounds string from a dialog and applies it
 * to the window the menu event came from.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.dialogs.InputDialogs;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;

class SetWindowBoundsAction extends BaseAction {

    final JMenu parentMenu;

    final DevelSubmenu submenu;

    /**
     * Prepare the action
     */
    SetWindowBoundsAction(final DevelSubmenu d, final String key, final JMenu pm) {
        super(key);
        submenu = d;
        parentMenu = pm;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        final var w = WindowUtils.getWindow(event);

        final String delim = ":";

        // The dialog is prefilled with the window's current bounds as x:y:w:h, for example
        // 10:20:800:600.
        final var ints = InputDialogs.askString(parentMenu, "Set window size/bounds (x:y:w:h or w:h)",
                w.getX() + delim + w.getY() + delim + w.getWidth() + delim + w.getHeight()).split(
                delim);
        // Four or more parts set x, y, width and height, and extra parts are ignored. Two parts
        // keep the position and set only width and height. Any other count leaves the window
        // unchanged. A non-numeric part throws NumberFormatException.
        if (ints.length > 3) {
            w.setBounds(Integer.valueOf(ints[0]), Integer.valueOf(ints[1]), Integer
                    .valueOf(ints[2]), Integer.valueOf(ints[3]));
        } else if (ints.length == 2) {
            w.setBounds(w.getX(), w.getY(), Integer.valueOf(ints[0]), Integer
                    .valueOf(ints[1]));
        }
    }

}
