package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.TypedPointer;

/**
 * Typed handle to a native encoder, held as its address in peer.
 */
@Includes(value={@Include(value="stdbool.h"), @Include(value="CFHDEncoder.h")})
public class CFHDEncoder$CFHD_EncoderRef extends TypedPointer<CFHDEncoder$CFHD_EncoderRef> {
    protected CFHDEncoder$CFHD_EncoderRef(long peer) {
        super(peer,CFHDEncoder$CFHD_EncoderRef.class);
    }
}
