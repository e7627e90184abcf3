package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.media.codec.MediaBufferBuilder;

/**
 * Callback that receives each decoded frame together with the builder of its media buffer.
 *
 */
public interface FrameCallback {

    /**
     * Runs once per decoded frame, before the builder gets its track and params.
     */
    void onAVFrame(AVFrame frame, MediaBufferBuilder mediaBufferBuilder);
}
