/*
 * Stop action that is enabled only in detail view. It pauses the active player if there is one,
 * turns off transient auto-advance and auto-play, and clears the browser selection.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.player.AbstractMediaPlayer;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.mediatool.filter.ViewMode;

import java.awt.event.ActionEvent;

class StopPlaybackMenuItem extends PlayerAction {
    private final BrowserView browser;
    private final PlaybackSettings flags;

    StopPlaybackMenuItem(BrowserView browser, PlaybackSettings flags) {
        super(Resources.getText("Playback.Stop"), browser);
        this.browser = browser;
        this.flags = flags;
        updateState();
    }

    @Override
    protected void updateState() {
        // The constructor calls this once to set the starting state.
        setEnabled(browser.getViewMode() == ViewMode.DETAIL);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final AbstractMediaPlayer player = getActivePlayer();
        if (player != null) {
            player.pause();
        }
        // These flags are reset and the selection is cleared even when no player is active.
        flags.setTransientAutoAdvance(false);
        flags.setTransientAutoPlay(false);
        browser.selectNone();
    }
}
