/*
 * Requests a garbage collection through the runtime; the JVM treats this as a hint and may not
 * collect at once.
 */
package de.lanteno.mediatool.indexing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunGcAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    RunGcAction(DevelopmentMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Runtime.getRuntime().gc();
    }
}
