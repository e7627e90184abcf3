/*
 * Lifecycle states that MediaPlayer checks before its state-dependent operations.
 */
package de.lanteno.media.player;

public enum PlayerState
{
    UNINITIALIZED, INITIALIZED, READY, PLAYING, DISPOSED
}
