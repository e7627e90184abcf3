/*
 * Developer menu action that shows the current window bounds as "x:y:w:h" for editing. It applies
 * four values as position and size, or two values as size only, keeping the position.
 */
package de.lanteno.mediatool.menu;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

class SetWindowBoundsAction extends BaseAction {

  SetWindowBoundsAction(final DevelSubmenu submenu, final String name, final JMenu parentMenu) {
    super(name);
    this.submenu = submenu;
    this.menu = parentMenu;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Window w = EventWindows.getWindow(e);
    String bounds = w.getX() + ":" + w.getY() + ":" + w.getWidth() + ":" + w.getHeight();
    String d = ":";
    bounds = JOptionPane.showInputDialog(menu, "Set window size/bounds (x" + d + "y" + d + "w" + d + "h "
                                                      + "or w" + d + "h)", bounds);
    // Cancelling the dialog returns null and leaves the window unchanged.
    if (bounds == null) return;
    // Example: "10:20:800:600" splits into four parts and sets all bounds; "800:600" gives two and
    // keeps x and y; one or three parts change nothing; non-numeric parts make Integer.valueOf
    // throw.
    String[] bnds = bounds.split(d);
    // Any count above three takes the first four values, so extra parts are ignored.
    if (bnds.length > 3) {
      w.setBounds(Integer.valueOf(bnds[0]), Integer.valueOf(bnds[1]), Integer.valueOf(bnds[2]), Integer.valueOf(bnds[3]));
    }
    else if (bnds.length == 2) {
      w.setBounds(w.getX(), w.getY(), Integer.valueOf(bnds[0]), Integer.valueOf(bnds[1]));
    }
  }

  final JMenu menu;
  final DevelSubmenu submenu;
}
