package de.lanteno.apple.frameworks.coremedia;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFType;

/**
 * A CoreMedia video format description: the codec, dimensions and extensions of a video stream.
 */
public class CMVideoFormatDescription extends CFType {

    public CMVideoFormatDescription() {
    }

    public CMVideoFormatDescription(Pointer peer) {
        super(peer);
    }
}
