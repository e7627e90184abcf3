/*
 * Interleaves planar 16-bit integer audio, one ByteBuffer per channel, into the queue buffer in
 * frame order.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.media.codec.MediaBuffer;

import java.nio.ByteBuffer;

class ShortInterleaver implements BufferWriter {
    final AudioQueueAudioSink sink;

    ShortInterleaver(AudioQueueAudioSink sink) {

        this.sink = sink;
    }

    @Override
    public void write(MediaBuffer chunk, AudioToolbox.AudioQueueBuffer audioBuffer) {

        ByteBuffer[] buffers = chunk.getBuffers();
        int bytesPerSample = 2;

        // Frames are plane bytes / 2, and sample (frame, channel) goes to byte (frame × channels +
        // channel) × 2; with 2 channels, frame 1 of channel 1 lands at byte 6.
        for (int frame = 0; frame < buffers[0].limit() / bytesPerSample; frame++) {

            for (int channel = 0; channel < buffers.length; channel++) {
                audioBuffer.mAudioData.setShort((frame * buffers.length + channel) * bytesPerSample, buffers[channel].getShort(frame * bytesPerSample));
            }
        }
    }
}
