package de.lanteno.media.player;

import de.lanteno.media.codec.AspectRatio;

/**
 * Output stage configured with an aspect ratio and started via start. isActive reports its state.
 */
public interface Renderer {

    void setOutput(AspectRatio output);

    void start();

    boolean isActive();
}
