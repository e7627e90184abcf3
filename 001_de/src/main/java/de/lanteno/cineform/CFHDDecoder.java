/*
 * Wraps the CineForm decoder's native calls. Each public method allocates native buffers for
 * output parameters, calls a private native function, passes the returned status to
 * CFHDException.checkStatus, reads the outputs, and frees the buffers in a finally block. The
 * handle returned by openDecoder is passed as dref to the other decoder calls and released through
 * closeDecoder. getPixelSize, getImagePitch and getImageSize compute sizes from dimensions and
 * formats without a handle.
 */
package de.lanteno.cineform;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.TypedPointer;

/**
 * Functions for decoding CineForm Video Frames
 */
@NativeHeader(file = "CFHDDecoder.h")
public class CFHDDecoder extends CFHD {


    private static native int CFHD_OpenDecoder(Pointer<CFHD_DecoderRef> decref, Pointer<CFHD.CFHD_ALLOCATOR> pAllocator);

    public static CFHD_DecoderRef openDecoder(Pointer<CFHD.CFHD_ALLOCATOR> pAllocator) {
        // Allocates one zeroed, pointer-sized slot into which the native call writes the new
        // decoder handle.
        Pointer<CFHD_DecoderRef> decref = STDLib.calloc(1L, Library.pointerSize).asPointer(CFHD_DecoderRef.class);
        try {
            CFHDException.checkStatus(CFHD_OpenDecoder(decref, pAllocator));
            // The handle is read out of the slot here, before the finally block frees the slot.
            return decref.get();
        } finally {
            // Runs even when checkStatus throws, so the slot is always released.
            STDLib.free(decref);
        }
    }

    public static CFHD_DecoderRef openDecoder() {
        // Passes a null allocator pointer to the native open call.
        return openDecoder(null);
    }

    private static native int CFHD_PrepareToDecode(CFHD_DecoderRef dref, int nWidth, int nHeight, @NativeType(name = "CFHD_PixelFormat") int nFormat, @NativeType(name = "CFHD_DecodedResolution") int nResolution, @NativeType(name = "CFHD_DecodingFlags ") int flags, @NativeType(name = "void*") BytePointer pVideo, @NativeType(name = "size_t") long nVideoSize, IntPointer pWidth, IntPointer pHeight, @NativeType(name = "CFHD_PixelFormat*") IntPointer pModifiedFormat);

    /**
     * The native call reports the output width, height and possibly modified pixel format, which
     * are returned together in a PrepareResult.
     */
    public static PrepareResult prepareToDecode(CFHD_DecoderRef dref, int nWidth, int nHeight, int nFormat, int nResolution, int flags, BytePointer pVideo, long nVideoSize) {
        IntPointer pWidth = IntPointer.allocate();
        IntPointer pHeight = IntPointer.allocate();
        IntPointer pModifiedFormat = IntPointer.allocate();
        try {
            CFHDException.checkStatus(CFHD_PrepareToDecode(dref, nWidth, nHeight, nFormat, nResolution, flags, pVideo, nVideoSize, pWidth, pHeight, pModifiedFormat));
            // All three outputs are read before the finally block frees their buffers.
            return new PrepareResult(pWidth.getInt(), pHeight.getInt(), pModifiedFormat.getInt());
        } finally {
            STDLib.free(pWidth);
            STDLib.free(pHeight);
            STDLib.free(pModifiedFormat);
        }
    }

    /**
     * Maps this Java name, with its "0" suffix, to the native symbol CFHD_DecodeSample.
     */
    @NativeName(name = "CFHD_DecodeSample")
    private static native int CFHD_DecodeSample0(CFHD_DecoderRef dref, BytePointer pVideo, @NativeType(name = "size_t") long nVideoSize, BytePointer pBuffer, @NativeType(name = "int32_t") int nPitch);

    /**
     * Decodes nVideoSize bytes from pVideo into pBuffer, using nPitch as the row pitch. Any
     * failing status becomes an exception through checkStatus.
     */
    public static void decodeSample(CFHD_DecoderRef dref, BytePointer pVideo, long nVideoSize, BytePointer pBuffer, int nPitch) {
        CFHDException.checkStatus(CFHD_DecodeSample0(dref, pVideo, nVideoSize, pBuffer, nPitch));
    }

    private static native int CFHD_GetPixelSize(@NativeType(name = "CFHD_PixelFormat") int nFormat, @NativeType(name = "uint32_t*") IntPointer pSize);

    public static int getPixelSize(int nFormat) {
        IntPointer pSize = IntPointer.allocate();
        try {
            CFHDException.checkStatus(CFHD_GetPixelSize(nFormat, pSize));
            return pSize.getInt();
        } finally {
            STDLib.free(pSize);
        }
    }

    private static native int CFHD_GetImagePitch(int nWidth, @NativeType(name = "CFHD_PixelFormat") int nFormat, IntPointer pPitch);

    public static int getImagePitch(int nWidth, int nFormat) {
        IntPointer pPitch = IntPointer.allocate();
        try {
            CFHDException.checkStatus(CFHD_GetImagePitch(nWidth, nFormat, pPitch));
            return pPitch.getInt();
        } finally {
            STDLib.free(pPitch);
        }
    }

    private static native int CFHD_GetImageSize(int nWidth, int nHeight, @NativeType(name = "CFHD_PixelFormat") int nPixelFormat, @NativeType(name = "CFHD_VideoSelect") int videoSelect, @NativeType(name = "CFHD_Stereo3DType") int stereo3DType, @NativeType(name = "uint32_t*") IntPointer pSize);

    public static int getImageSize(int nWidth, int nHeight, int nPixelFormat, int videoSelect, int stereo3DType) {
        IntPointer pSize = IntPointer.allocate();
        try {
            CFHDException.checkStatus(CFHD_GetImageSize(nWidth, nHeight, nPixelFormat, videoSelect, stereo3DType, pSize));
            return pSize.getInt();
        } finally {
            STDLib.free(pSize);
        }
    }

    private static native int CFHD_GetSampleInfo(CFHD_DecoderRef dref, @NativeType(name = "void*") BytePointer pSample, @NativeType(name = "size_t") long nSize, @NativeType(name = "CFHD_SampleInfoTag") int infoTag, @NativeType(name = "void*") Pointer<?> pInfoData, @NativeType(name = "size_t") long nInfoSize);

    /**
     * Reads the requested info as a single int into a buffer of Library.intSize bytes, so only
     * tags whose data fits in one int can be read this way.
     */
    public static int getSampleInfo(CFHD_DecoderRef dref, BytePointer pSample, long nSize, int infoTag) {
        IntPointer pInfoData = IntPointer.allocate();
        try {
            CFHDException.checkStatus(CFHD_GetSampleInfo(dref, pSample, nSize, infoTag, pInfoData, Library.intSize));
            return pInfoData.getInt();
        } finally {
            STDLib.free(pInfoData);
        }
    }

    private static native int CFHD_SetActiveMetadata(CFHD_DecoderRef dref, CFHDMetadata.CFHD_MetadataRef metaref, @NativeType(name = "unsigned int") int metadataTag, @NativeType(name = "CFHD_MetadataType") int type, Pointer<?> metadata, @NativeType(name = "unsigned int") int size);

    public static int setActiveMetadata(CFHD_DecoderRef dref, CFHDMetadata.CFHD_MetadataRef metaref, int metadataTag, int metadata) {
        // Copies the value into a one-int native buffer, which is passed as UINT32 metadata
        // together with its size.
        IntPointer metadataPointer = IntPointer.of(new int[]{metadata});
        try {
            CFHD_SetActiveMetadata(dref, metaref, metadataTag, CFHD_MetadataType.METADATATYPE_UINT32.value(), metadataPointer, (int) Library.intSize);
            // Returns the int read back from the buffer after the call, not the native status
            // code.
            return metadataPointer.getInt();
        } finally {
            STDLib.free(metadataPointer);
        }
    }

    private static native int CFHD_CloseDecoder(CFHD_DecoderRef dref);

    public static void closeDecoder(CFHD_DecoderRef dref) {
        // A null handle or one with a zero peer is skipped, so closing an unopened reference does
        // nothing.
        if (dref != null && dref.getPeer() != 0 ) {
            CFHDException.checkStatus(CFHD_CloseDecoder(dref));
        }
    }

    /**
     * Typed pointer whose peer is the native decoder handle address.
     */
    @NativeHeader(file = "CFHDDecoder.h")
    public static class CFHD_DecoderRef extends TypedPointer<CFHD_DecoderRef> {

        protected CFHD_DecoderRef(long peer) {
            super(peer, CFHD_DecoderRef.class);
        }

    }
}
