/*
 * Action that releases its EditingProject when performed. Its toString shows its name, for example
 * Action<Export> for an action named Export.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.services.EditingProject;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

class ServiceAction extends AbstractAction {
    final EditingProject service;

    ServiceAction(String name, EditingProject service) {
        super(name);
        this.service = service;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        service.release();
    }

    @Override
    public String toString() {
        return "Action<" + getValue(Action.NAME) + ">";
    }
}
