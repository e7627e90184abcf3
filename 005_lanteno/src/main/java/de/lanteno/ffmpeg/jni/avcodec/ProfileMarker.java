/*
 * Declares an empty interface, visible only inside this package, with no members to implement.
 */
package de.lanteno.ffmpeg.jni.avcodec;

interface ProfileMarker {
}
