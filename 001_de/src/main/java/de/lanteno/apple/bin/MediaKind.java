/*
 * Two constants; TrackEntry compares against them to answer isVideo and isAudio.
 */
package de.lanteno.apple.bin;

public enum MediaKind {
    AUDIO, VIDEO
}
