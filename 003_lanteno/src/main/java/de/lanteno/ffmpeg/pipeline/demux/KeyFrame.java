package de.lanteno.ffmpeg.pipeline.demux;

/**
 * A key frame of a stream.
 *
 * @param pos position of the packet in the input
 * @param dts the decoding timestamp of this key frame
 * @param pts the presentation timestamp of this key frame
 */
public record KeyFrame(long pos, long dts, long pts) {
}
