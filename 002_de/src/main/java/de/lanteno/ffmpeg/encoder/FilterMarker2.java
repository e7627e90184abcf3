/*
 * Empty package-private class that declares no members.
 */
package de.lanteno.ffmpeg.encoder;

class FilterMarker2 {

}
