/*
 * Package-private marker interface with no members or methods.
 */
package de.lanteno.ffmpeg.jni.avformat;

interface AVFormatMarker {
}
