/*
 * Receives each decoded native frame along with the builder of its output buffer.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.media.av.MediaBufferBuilder;

public interface AVFrameListener {
	void onAVFrame(AVFrame avFrame, MediaBufferBuilder coreFrameBuilder);
}
