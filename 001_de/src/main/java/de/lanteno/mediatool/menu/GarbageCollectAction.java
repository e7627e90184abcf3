/*
 * Developer menu action that asks the JVM to run garbage collection when triggered.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class GarbageCollectAction extends BaseAction {

  GarbageCollectAction(final DevelSubmenu submenu, final String name) {
    super(name);
    this.submenu = submenu;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Runtime.gc is only a request; the JVM decides whether and when to collect.
    Runtime.getRuntime().gc();
  }

  final DevelSubmenu submenu;
}
