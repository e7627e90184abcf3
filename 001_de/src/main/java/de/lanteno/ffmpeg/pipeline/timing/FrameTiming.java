/*
 * Reads a decoded frame's best-effort timestamp and duration as TimeValues, given the stream the
 * frame belongs to.
 */
package de.lanteno.ffmpeg.pipeline.timing;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

public interface FrameTiming {
    TimeValue getBestEffortTime(AVFrame frame, Stream2 stream);
    TimeValue getPacketDuration(AVFrame frame, Stream2 stream);
}
