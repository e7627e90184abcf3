package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.TypedPointer;

/**
 * Typed handle to native metadata, held as its address in peer.
 */
@Include(value="CFHDMetadata.h")
public class CFHDMetadata$CFHD_MetadataRef extends TypedPointer<CFHDMetadata$CFHD_MetadataRef> {
    protected CFHDMetadata$CFHD_MetadataRef(long peer) {
        super(peer, CFHDMetadata$CFHD_MetadataRef.class);
    }
}
