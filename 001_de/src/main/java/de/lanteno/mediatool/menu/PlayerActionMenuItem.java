/*
 * Menu action that forwards to an action registered on the active player under a fixed name,
 * looking it up by that name each time it runs. It is enabled only while an active player exists
 * and is READY or PLAYING. The constructor runs updateState once, and updateState is also an
 * override of PlayerAction.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.player.AbstractMediaPlayer;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.filter.BrowserView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class PlayerActionMenuItem extends PlayerAction {
    private final BrowserView browser;
    private final String actionName;

    PlayerActionMenuItem(BrowserView browser, String actionName, String name) {
        super(name, browser);
        this.browser = browser;
        this.actionName = actionName;
        updateState();
    }
    
    @Override
    protected void updateState() {
        AbstractMediaPlayer p = getActivePlayer();
        // Any other player state, or having no player, disables the item.
        if (p != null && (p.getState() == PlayerState.READY || p.getState() == PlayerState.PLAYING)) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        PlaybackController player = getActivePlayer();
        if (player != null) {
            // Because the action is looked up at the moment of use, a player that lacks it only
            // causes a warning in the log and nothing is triggered.
            final Action action = player.getActionRegistration().getAction(actionName);
            if (action != null) {
                PlaybackMenu.LOG.debug("Triggering action '{}' on player", actionName);
                action.actionPerformed(e);
            } else {
                PlaybackMenu.LOG.warn("Action '{}' not found on player", actionName);
            }
        }
    }
}
