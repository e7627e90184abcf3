/*
 * Package-private class declared with no fields or methods.
 */
package de.lanteno.mediatool.playback;

class PlaybackUtils {
}
