/*
 * Wraps the native metadata functions declared in CFHDMetadata.h. openMetadata obtains a
 * CFHD_MetadataRef through a zeroed out-parameter cell, initSampleMetadata fills it from an
 * existing native metadata block for a track, and closeMetadata releases it. Each status goes
 * through CFHDException.checkStatus.
 */
package de.lanteno.cineform;

import de.lanteno.jni.Library;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.TypedPointer;

@Include(value="CFHDMetadata.h")
public class CFHDMetadata extends CFHD {
    /**
     * Initialized from the native PROCESSING_ALL_ON accessor when the class is initialized, so
     * initializing this class already requires the native method to be bound.
     */
    public static final int processingAllOn = PROCESSING_ALL_ON();

    @NativeConstant
    private static native int PROCESSING_ALL_ON();

    private static native int CFHD_CloseMetadata(CFHD_MetadataRef metadataRef);
    private static native int CFHD_OpenMetadata(Pointer<CFHD_MetadataRef> metadataPointer);

    /**
     * existingMetadata and sizeExistingMetadata describe a native byte block; the size is a Java
     * long passed as size_t.
     */
    @NativeName(value="CFHD_InitSampleMetadata")
    private static native int CFHD_InitSampleMetadata0(CFHD_MetadataRef cfhdMetadataRef,@CType(value="CFHD_MetadataTrack") int trackNumber,BytePointer existingMetadata,@CType(value="size_t") long sizeExistingMetadata);

    public static CFHD_MetadataRef openMetadata() {
        Pointer<CFHD_MetadataRef> ref = STDLib.calloc(1, Library.pointerSize)
                .asPointer(CFHD_MetadataRef.class);
        try {
            CFHDException.checkStatus(CFHDMetadata.CFHD_OpenMetadata(ref));
            return ref.get();
        } finally {
            STDLib.free(ref);
        }
    }

    public static void initSampleMetadata(CFHD_MetadataRef cfhdMetadataRef,@CType(value="CFHD_MetadataTrack") int trackNumber,BytePointer existingMetadata,@CType(value="size_t") long sizeExistingMetadata) {
        CFHDException.checkStatus(CFHD_InitSampleMetadata0(cfhdMetadataRef,trackNumber,existingMetadata,sizeExistingMetadata));
    }

    public static void closeMetadata(CFHD_MetadataRef metadataRef) {
        // Null or zero-peer handles return without a native call.
        if (metadataRef == null || metadataRef.getPeer() == 0L) return;
        CFHDException.checkStatus(CFHDMetadata.CFHD_CloseMetadata(metadataRef));
    }

    @Include(value="CFHDMetadata.h")
    public static class CFHD_MetadataRef extends TypedPointer<CFHD_MetadataRef> {
        protected CFHD_MetadataRef(long peer) {
            super(peer, CFHD_MetadataRef.class);
        }
    }
}
