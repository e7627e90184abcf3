/*
 * Menu action that writes two info log entries for a volume: first its own description, then its
 * provider's debug info.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LogNodeAction extends AbstractAction {

    final ViewVolume folder;
    final NavigatorPanel2 navigator;

    LogNodeAction(NavigatorPanel2 navigator, String title, ViewVolume folder) {
        super(title);

        this.folder = folder;
        this.navigator = navigator;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        navigator.log.info(folder.describe());
        navigator.log.info(folder.getProvider().getDebugInfo());
    }

}
