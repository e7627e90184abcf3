/*
 * An action that asks the macOS shared workspace to open one file path with a given application,
 * naming that application by its display name. toString renders as Action<name>.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;
import de.lanteno.apple.frameworks.appkit.NSWorkSpace;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class OpenFileWithAppAction extends AbstractAction {

    final String path;

    final ApplicationDesc application;

    OpenFileWithAppAction(String name, String path, ApplicationDesc application) {
        
        super(name);
        this.path = path;
        this.application = application;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NSWorkSpace.sharedWorkspace().openFile_withApplication(path, application.getDisplayName());
    }
    
    @Override
    public String toString() {
        return "Action<"+getValue(NAME)+">";
    }

}
