package de.lanteno.apple.frameworks.quartzcore;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFType;

/**
 * A CoreVideo image buffer, the frames compression sessions take and decompression sessions hand
 * back.
 */
public class CVImageBuffer extends CFType {

    public CVImageBuffer() {
    }

    public CVImageBuffer(Pointer peer) {
        super(peer);
    }
}
