package de.lanteno.media.player;

import de.lanteno.media.av.streams.FrameParameters;

/**
 * This interface is used for modules that accept video frames.
 * 
 *
 */
public interface FrameAcceptor {

    /**
     * Delivers a frame to this acceptor.
     *
     * @param frame the frame and timing information for this frame
     * @return true if this the frame was accepted
     */
    public boolean accept(FrameParameters frame);

    /**
     * Sets the ColorConverter that identifies the location of 
     * colors in incoming Frame data for this FrameAcceptor.
     * 
     * @param converter the converter used to retrieve pixel data
     */
    public void setConverter(ColorConverter converter);

}
