package de.lanteno.media.player;

/**
 * The state of a player.
 */
public enum PlayerState
{
    /**
     * Player bean was instantiated, no media description has been set.
     */
    UNINITIALIZED,
    
    /**
     * A media description has been set. You probably want it to be prepared now!
     */
    INITIALIZED,
    
    /**
     * Player has been prepared and is ready for playback.
     */
    READY,
    
    /**
     * Player is currently playing.
     */
    PLAYING,
    
    /**
     * Player has been disposed. You won't be able to prepare it again.
     */
    DISPOSED,
}
