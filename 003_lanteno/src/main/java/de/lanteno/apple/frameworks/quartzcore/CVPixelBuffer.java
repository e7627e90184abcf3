package de.lanteno.apple.frameworks.quartzcore;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * A CoreVideo pixel buffer: an image buffer in main memory.
 */
public class CVPixelBuffer extends CVImageBuffer {

    public CVPixelBuffer() {
    }

    public CVPixelBuffer(Pointer peer) {
        super(peer);
    }

    /** Out-parameter of calls that hand back a pixel buffer. */
    public static class Ref extends PointerByReference {
        public CVPixelBuffer cvPixelBuffer() {
            return (getValue() != null ? new CVPixelBuffer(getValue()) : null);
        }
    }

    public static Ref byReference() {
        return new Ref();
    }
}
