/*
 * Flips Swing logging. If the submenu reports logging as enabled, it disables it; otherwise it
 * enables it.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing.logging.SwingLogging;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ToggleLoggingAction extends BaseAction {

    final DevelSubmenu submenu;

    ToggleLoggingAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The selected state is set after each switch, so it always matches the new logging
        // setting.
        if (submenu.isLoggingEnabled()) {
            SwingLogging.disable();
            setSelected(false);
        } else {
            SwingLogging.enable();
            setSelected(true);
        }
    }
}
