/*
 * Names the two ffmpeg variants the code distinguishes: FFMPEG and FFMBC.
 */
package de.lanteno.ffmpeg;

public enum  FfmpegVariant {
   FFMPEG,

   FFMBC
}
