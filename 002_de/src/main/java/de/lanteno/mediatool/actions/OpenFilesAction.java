/*
 * An action that asks the macOS shared workspace to open a list of files with one application,
 * named by its bundle identifier. The list is stored as given and passed on unchanged; toString
 * renders as Action<name>.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;
import de.lanteno.apple.frameworks.appkit.NSWorkSpace;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

final class OpenFilesAction extends AbstractAction {

    final List files;

    final ApplicationDesc application;

    OpenFilesAction(String name, List files, ApplicationDesc application) {
        
        super(name);
        this.files = files;
        this.application = application;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NSWorkSpace.sharedWorkspace().openFiles_withAppBundleIdentifier(files, application.getIdentifier());
    }
    
    @Override
    public String toString() {
        return "Action<"+getValue(NAME)+">";
    }

}
