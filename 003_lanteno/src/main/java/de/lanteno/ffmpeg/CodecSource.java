/*
 * Lets a type expose the FfmpegCodec it is built on, as FfmpegEncoder does.
 */
package de.lanteno.ffmpeg;

public interface CodecSource {

    FfmpegCodec getFfmpegCodec();

}
