/*
 * Menu action that asks the JVM to run garbage collection through Runtime.gc. The call is only a
 * request, and memory may not be freed right away.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class RunGarbageCollectionAction extends BaseAction {

    final DevelSubmenu submenu;

    RunGarbageCollectionAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Runtime.getRuntime().gc();
    }

}
