/*
 * Declares the native library binding named ffmpeg with the FFmpeg component libraries it depends
 * on, and registers itself with the Library base when the class initialises.
 */
package de.lanteno.ffmpeg.jni;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;

@NativeLibrary(name = "ffmpeg", dependencies = {
        "org.ffmpeg:avutil", 
        "org.ffmpeg:swscale", 
        "org.ffmpeg:swresample",
        "org.ffmpeg:avcodec",
        "org.ffmpeg:avformat", 
        "org.ffmpeg:avfilter",
        "org.ffmpeg:avdevice",
        })
public class FFmpegLibrary extends Library
{
    static {
        register(FFmpegLibrary.class);
    }
}
