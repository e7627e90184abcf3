package de.lanteno.cineform;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Struct;

@NativeHeader(file = "CFHDAllocator.h")
public class CFHD$CFHD_ALLOCATOR extends Struct<CFHD$CFHD_ALLOCATOR> {

    /**
     * Wraps an existing native address given as peer. Nothing is allocated here.
     */
    protected CFHD$CFHD_ALLOCATOR(long peer) {
        super(peer);
    }

}
