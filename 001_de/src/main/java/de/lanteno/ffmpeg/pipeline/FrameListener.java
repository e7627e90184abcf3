package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.media.av.MediaBufferBuilder;

/**
 * Receives each decoded frame together with the buffer builder that wraps it.
 */
public interface FrameListener {
    /**
     * Called before the buffer's metadata, handle and timing are set.
     */
    public void onAVFrame(AVFrame src, MediaBufferBuilder dst);
}
