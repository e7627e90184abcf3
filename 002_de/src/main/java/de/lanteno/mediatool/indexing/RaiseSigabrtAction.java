/*
 * Development action that raises SIGABRT in the running process through the native STDLib.raise
 * call.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.jni.STDLib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RaiseSigabrtAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    RaiseSigabrtAction(DevelopmentMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        STDLib.raise(STDLib.sigAbrt);
    }
}
