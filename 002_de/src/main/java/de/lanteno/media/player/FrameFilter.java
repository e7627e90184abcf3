/*
 * Decides from frame parameters whether to handle a frame, then processes a channel layout.
 */
package de.lanteno.media.player;

import de.lanteno.media.av.info.FrameParams;

public interface FrameFilter {
    boolean accepts(FrameParams p);
    void process(ChannelLayout p);
}
