/*
 * Declares the FFmpeg native library bundle and loads it when the class is first initialised.
 */
package de.lanteno.ffmpeg.jni;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;

/**
 * The codec libraries and the core avutil, swscale, swresample, postproc, avcodec, avformat and
 * avfilter components are listed as aliases under the single name ffmpeg.
 */
@NativeLibrary(
    name = "ffmpeg",
    aliases = {
        "org.ffmpeg:libfreetype",
        "org.ffmpeg:libharfbuzz",
        "org.ffmpeg:libmp3lame",
        "org.ffmpeg:libogg",
        "org.ffmpeg:libopenh264",
        "org.ffmpeg:libvorbis",
        "org.ffmpeg:libvorbisenc",
        "org.ffmpeg:libvpx",
        "org.ffmpeg:libx264",
        "org.ffmpeg:avutil",
        "org.ffmpeg:swscale",
        "org.ffmpeg:swresample",
        "org.ffmpeg:postproc",
        "org.ffmpeg:avcodec",
        "org.ffmpeg:avformat",
        "org.ffmpeg:avfilter"
    })
public class FFmpegLibrary extends Library {

    static {
        // Runs once, at class initialisation, so loading happens before any static member of this
        // class is used.
        loadLibraries(FFmpegLibrary.class);
    }


    // empty; calling it triggers the static initializer that loads the native libraries
    public static void getLibraryPrefix() {}
}
