package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.MediaTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowLeakInfoAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    ShowLeakInfoAction(DevelopmentMenuBuilder owner, String actionTitle) {
        super(actionTitle);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Works on the global MediaTool.debugMonitor; the owner is not used.
        MediaTool.debugMonitor.showLeakInfo();
    }
}
