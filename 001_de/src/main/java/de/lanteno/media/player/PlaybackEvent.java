package de.lanteno.media.player;

/**
 * Passed to MediaPlayer.handleEvent by the video scheduler. EOM reaches the owner only once all
 * streams have ended.
 */
public enum PlaybackEvent {
    EOM, //EndOfMedia
    EOR  //EndOfRange
}
