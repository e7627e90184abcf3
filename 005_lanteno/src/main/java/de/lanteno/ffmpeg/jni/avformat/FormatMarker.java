/*
 * Declares an empty package-private interface with no members.
 */
package de.lanteno.ffmpeg.jni.avformat;

interface FormatMarker {}
