/*
 * Package-private interface with no members.
 */
package de.lanteno.ffmpeg.jni.avfilter;

interface AVFilterMarker {

}
