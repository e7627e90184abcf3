/*
 * Receives a rendered output buffer together with the input buffer it was rendered from.
 */
package de.lanteno.media.player.osx;

import de.lanteno.media.av.MediaBuffer;

public interface FrameConsumer {

    void consume(MediaBuffer inputBuffer, MediaBuffer outputBuffer);

}
