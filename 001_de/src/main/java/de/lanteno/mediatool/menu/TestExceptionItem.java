/*
 * Developer action that shows the error dialog for a new test exception, passing in the submenu's
 * injector and the window of the triggering event.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class TestExceptionItem extends BaseAction {
    final DevelSubmenu submenu;

    TestExceptionItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        ErrorDialogs.showError(submenu.injector, EventWindows.windowFor(e), new Exception("This is a test!"));
    }
}
