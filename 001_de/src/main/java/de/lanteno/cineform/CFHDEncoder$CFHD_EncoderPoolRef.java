package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.TypedPointer;

/**
 * Typed handle to a native encoder pool, held as its address in peer.
 */
@Includes(value={@Include(value="stdbool.h"), @Include(value="CFHDEncoder.h")})
public class CFHDEncoder$CFHD_EncoderPoolRef extends TypedPointer<CFHDEncoder$CFHD_EncoderPoolRef> {
    protected CFHDEncoder$CFHD_EncoderPoolRef(long peer) {
        super(peer,CFHDEncoder$CFHD_EncoderPoolRef.class);
    }
}
