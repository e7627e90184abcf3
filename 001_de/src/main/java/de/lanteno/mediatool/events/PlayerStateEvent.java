/*
 * Immutable event pairing an AbstractMediaPlayer with the PlayerState it reports; both values are
 * set once by the public constructor, without null checks.
 */
package de.lanteno.mediatool.events;

import de.lanteno.media.player.AbstractMediaPlayer;
import de.lanteno.media.player.PlayerState;

public class PlayerStateEvent {
    private final AbstractMediaPlayer player;
    private final PlayerState state;

    public PlayerStateEvent(AbstractMediaPlayer player, PlayerState state) {
        this.player = player;
        this.state = state;
    }

    public AbstractMediaPlayer getPlayer() {
        return player;
    }

    public PlayerState getState() {
        return state;
    }
}
