/*
 * Copies one media buffer's audio into an audio queue buffer's native memory.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.media.codec.MediaBuffer;

public interface BufferWriter {
    void write(MediaBuffer buffer, AudioToolbox.AudioQueueBuffer target);
}
