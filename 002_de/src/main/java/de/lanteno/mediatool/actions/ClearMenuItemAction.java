/*
 * A menu action that calls refresh on the injected media manager. It is enabled only while the
 * manager's settings collection is not empty, so an empty one greys the action out.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.inject2.Injected;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ClearMenuItemAction extends AbstractAction implements ClearMenuAction { 

    @Injected
    private MediaManager mediaManager;
    
    public ClearMenuItemAction() {
        super(Resources.getString("Actions.ClearMenu"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        mediaManager.refresh();
    }

    @Override
    public boolean isEnabled() {
        
        return mediaManager.getSettings().size() > 0;
    }
}
