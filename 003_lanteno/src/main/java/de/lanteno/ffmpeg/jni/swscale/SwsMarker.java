package de.lanteno.ffmpeg.jni.swscale;

/**
 * Empty package-private marker interface.
 */
interface SwsMarker {
}
