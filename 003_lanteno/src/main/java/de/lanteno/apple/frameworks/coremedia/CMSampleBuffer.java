package de.lanteno.apple.frameworks.coremedia;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFType;

/**
 * A CoreMedia sample buffer: coded or decoded media samples with their timing.
 */
public class CMSampleBuffer extends CFType {

    public CMSampleBuffer() {
    }

    public CMSampleBuffer(Pointer peer) {
        super(peer);
    }
}
