/*
 * Receives the FrameFilter that it hands frames to.
 */
package de.lanteno.media.player;

public interface FrameSink {
    void setFrameHandler(FrameFilter frameHandler);
}
