package de.lanteno.cineform;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.TypedPointer;

@NativeHeader(file = "CFHDDecoder.h")
public class CFHDDecoder$CFHD_DecoderRef extends TypedPointer<CFHDDecoder$CFHD_DecoderRef> {

    protected CFHDDecoder$CFHD_DecoderRef(long peer) {
        // Passes its own class so the typed pointer knows its target type.
        super(peer, CFHDDecoder$CFHD_DecoderRef.class);
    }

}
