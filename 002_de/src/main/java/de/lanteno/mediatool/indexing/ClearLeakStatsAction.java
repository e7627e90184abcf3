package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.MediaTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearLeakStatsAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    ClearLeakStatsAction(DevelopmentMenuBuilder owner, String actionTitle) {
        super(actionTitle);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Clears the global debug monitor's leak statistics; the owner is not used.
        MediaTool.debugMonitor.clearLeakStats();
    }
}
