package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.TypedPointer;

/**
 * Typed handle to one encoded sample buffer from a pool, held in peer.
 */
@Includes(value={@Include(value="stdbool.h"), @Include(value="CFHDEncoder.h")})
public class CFHDEncoder$CFHD_SampleBufferRef extends TypedPointer<CFHDEncoder$CFHD_SampleBufferRef> {
    protected CFHDEncoder$CFHD_SampleBufferRef(long peer) {
        super(peer,CFHDEncoder$CFHD_SampleBufferRef.class);
    }
}
