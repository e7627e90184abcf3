/*
 * Interleaves planar 64-bit floating-point audio, one ByteBuffer per channel, into the queue
 * buffer in frame order.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.media.codec.MediaBuffer;

import java.nio.ByteBuffer;

class DoubleInterleaver implements BufferWriter {
    final AudioQueueAudioSink sink;

    DoubleInterleaver(AudioQueueAudioSink sink) {

        this.sink = sink;
    }

    @Override
    public void write(MediaBuffer chunk, AudioToolbox.AudioQueueBuffer audioBuffer) {
        ByteBuffer[] buffers = chunk.getBuffers();
        int bytesPerSample  = 8;

        // Frames are plane bytes / 8, and sample (frame, channel) goes to byte (frame × channels +
        // channel) × 8; with 2 channels, frame 1 of channel 0 lands at byte 16.
        for (int frame = 0; frame < buffers[0].limit() / bytesPerSample; frame++) {

            for (int channel = 0; channel < buffers.length; channel++) {
                audioBuffer.mAudioData.setDouble((frame * buffers.length + channel) * bytesPerSample, buffers[channel].getDouble(frame * bytesPerSample));
            }
        }
    }
}
