/*
 * Lets the developer set the bounds of the window the event came from by typing colon-separated
 * numbers, with the prompt prefilled with the window's current x, y, width and height.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.swing.EventWindows;
import de.lanteno.swing.WindowUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

class SetWindowBoundsAction extends AbstractAction {
    final JMenu menu;
    final DevelopmentMenuBuilder owner;

    SetWindowBoundsAction(DevelopmentMenuBuilder owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    private static String SEPARATOR = ":";

    @Override
    public void actionPerformed(ActionEvent event) {

        Window window = EventWindows.windowFor(event);

        String value = JOptionPane.showInputDialog(
            menu,
            "Set window size/bounds (x" + SEPARATOR + "y" + SEPARATOR +
            "w" + SEPARATOR + "h or " +
            "w" + SEPARATOR + "h)",
            window.getX() + SEPARATOR +
            window.getY() + SEPARATOR +
            window.getWidth() + SEPARATOR +
            window.getHeight());

        // dialog was cancelled
        if (value == null) {
            return;
        }

        // With four or more parts the first four become x, y, width and height, e.g.
        // 10:20:800:600; with exactly two, e.g. 800:600, only the size changes and the position
        // stays; one or three parts change nothing.
        String[] input = value.split(SEPARATOR);

        // Parts after the fourth are ignored.
        if (input.length > 3) {
            window.setBounds(
                Integer.valueOf(input[0]),
                Integer.valueOf(input[1]),
                Integer.valueOf(input[2]),
                Integer.valueOf(input[3]));

        } else if (input.length == 2) {
            window.setBounds(
                window.getX(),
                window.getY(),
                Integer.valueOf(input[0]),
                Integer.valueOf(input[1]));
        }
    }
}
