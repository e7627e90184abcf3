/*
 * Lets the user type new bounds for the window that sent the event. The prompt is pre-filled with
 * the window's current values.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;

class SetWindowBoundsAction extends BaseAction {

    final JMenu menu;
    final DevelSubmenu submenu;

    SetWindowBoundsAction(DevelSubmenu submenu, String name, JMenu menu) {
        super(name);
        this.menu = menu;
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window window = EventWindows.getWindow(event);
        // The default text is x:y:w:h, so confirming it unchanged sets the same bounds again. The
        // input is split on colons.
        String[] s = OptionDialog.showInput(menu, "Set window size/bounds (x:y:w:h or w:h)", window.getX() + ":" + window.getY() + ":" + window.getWidth() + ":" + window.getHeight()).split(":");
        // Four or more parts set position and size, and any extra parts are ignored. Exactly two
        // parts, such as 800:600, change only width and height. One or three parts change nothing.
        // A part that is not an integer throws NumberFormatException.
        if (s.length > 3) {
            window.setBounds(Integer.valueOf(s[0]), Integer.valueOf(s[1]), Integer.valueOf(s[2]), Integer.valueOf(s[3]));
        } else if (s.length == 2) {
            window.setBounds(window.getX(), window.getY(), Integer.valueOf(s[0]), Integer.valueOf(s[1]));
        }
    }

}
