/*
 * Interleaves planar 8-bit audio, one ByteBuffer per channel, into the queue buffer in frame
 * order.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.media.codec.MediaBuffer;

import java.nio.ByteBuffer;

class ByteInterleaver implements BufferWriter {
    final AudioQueueAudioSink sink;

    ByteInterleaver(AudioQueueAudioSink sink) {

        this.sink = sink;
    }

    @Override
    public void write(MediaBuffer chunk, AudioToolbox.AudioQueueBuffer audioBuffer) {

        ByteBuffer[] buffers = chunk.getBuffers();
        // Each plane holds one byte per frame, so the output byte is frame × channels + channel;
        // with 2 channels, frame 3 of channel 1 lands at byte 7.
        for (int frame = 0; frame < buffers[0].limit(); frame++) {

            for (int channel = 0; channel < buffers.length; channel++) {
                audioBuffer.mAudioData.setByte(frame * buffers.length + channel, buffers[channel].get(frame));
            }
        }
    }
}
