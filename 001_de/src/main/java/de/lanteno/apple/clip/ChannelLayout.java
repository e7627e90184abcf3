/*
 * Speaker arrangement of an AudioTrack; UNSPECIFIED is its default.
 */
package de.lanteno.apple.clip;

public enum ChannelLayout {
    UNSPECIFIED,
    MONO,
    STEREO,
    SURROUND;
}
