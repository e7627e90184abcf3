/*
 * Declares an empty package-private interface in the avcodec package.
 */
package de.lanteno.ffmpeg.jni.avcodec;

interface PackageMarker
{
}
