/*
 * Menu action that calls showAbout() on the application context held by its HelpSubmenu.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class OpenAboutAction extends BaseAction {
    final HelpSubmenu owner;

    OpenAboutAction(HelpSubmenu help, String name) {
        super(name);
        this.owner = help;
    }

    public void actionPerformed(ActionEvent e) {
        this.owner.context.showAbout();
    }
}
