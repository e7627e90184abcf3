/*
 * Exposes the native encoder functions from CFHDEncoder.h as static Java methods, each passing the
 * returned status code to CFHDException.checkStatus. Out-parameters use short-lived native cells
 * (calloc'd pointer slots, IntPointer, LongPointer, PPointer) that are read and then freed in
 * finally, so only the handles and buffer views handed back to the caller outlive a call. One path
 * works on a single CFHD_EncoderRef: open it, prepare it, attach metadata, encode a sample, fetch
 * the sample data, and close it. The other threads a CFHD_EncoderPoolRef through create, prepare,
 * start and encodeAsyncSample; testForSample or waitForSample then yields a PendingBuffer whose
 * sample is read with getEncodedSample and handed back with releaseSampleBuffer. No Java-side
 * state is kept between calls.
 */
package de.lanteno.cineform;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import de.lanteno.jni.TypedPointer;

@Includes(value={@Include(value="stdbool.h"), @Include(value="CFHDEncoder.h")})
public class CFHDEncoder extends CFHD {
    // Every native here returns an int status that is compared with CFHD_ERROR values. Handle and
    // size results come back through pointer arguments, and @CType records the C type (size_t*,
    // uint32_t*) that each Java pointer type stands in for.
    private static native int CFHD_CloseEncoder(CFHD_EncoderRef encoderRef);
    private static native int CFHD_CreateEncoderPool(Pointer<CFHD_EncoderPoolRef> encoderPool, int index, int frameThreads, Pointer<CFHD.CFHD_ALLOCATOR> pAllocator);
    private static native int CFHD_GetEncodedSample(CFHD_SampleBufferRef buffer, PPointer<?> data,@CType(value="size_t*") LongPointer size);
    private static native int CFHD_GetSampleData(CFHD_EncoderRef encoder, PPointer<?> data,@CType(value="size_t*") LongPointer size);
    private static native int CFHD_MetadataClose(CFHDMetadata.CFHD_MetadataRef metadataRef);
    private static native int CFHD_OpenEncoder(Pointer<CFHD_EncoderRef> encoder, Pointer<CFHD.CFHD_ALLOCATOR> allocator);
    private static native int CFHD_TestForSample(CFHD_EncoderPoolRef encoderPool, @CType(value="uint32_t*")IntPointer frameNumber, Pointer<CFHD_SampleBufferRef> buffer);
    private static native int CFHD_WaitForSample(CFHD_EncoderPoolRef encoderPool,@CType(value="uint32_t*") IntPointer frameNumber,Pointer<CFHD_SampleBufferRef> buffer);

    // @NativeName binds the Java method ending in 0 to the C function named in the annotation.
    @NativeName(value="CFHD_AttachEncoderPoolMetadata")
    private static native int CFHD_AttachEncoderPoolMetadata0(CFHD_EncoderPoolRef encoderPoolRef, CFHDMetadata.CFHD_MetadataRef metaDataRef);
    @NativeName(value="CFHD_EncodeAsyncSample")
    private static native int CFHD_EncodeAsyncSample0(CFHD_EncoderPoolRef encoderPoolRef, int sampleSize, BytePointer sampleBuffer, int sampleFlags, CFHDMetadata.CFHD_MetadataRef metaDataRef);
    @NativeName(value="CFHD_EncodeSample")
    private static native int CFHD_EncodeSample0(CFHD_EncoderRef encoder,BytePointer sampleBuffer,int flags);
    @NativeName(value="CFHD_MetadataAttach")
    private static native int CFHD_MetadataAttach0(CFHD_EncoderRef encoderRef,CFHDMetadata.CFHD_MetadataRef metadataRef);
    // Format, flag and quality parameters are plain ints carrying C enum values. Callers pass
    // value() of the matching Java enum, such as CFHD_EncodedFormat or CFHD_EncodingQuality. Use
    // value(), not ordinal(), because value() comes from the native side.
    @NativeName(value="CFHD_PrepareEncoderPool")
    private static native int CFHD_PrepareEncoderPool0(CFHD_EncoderPoolRef encoderPool,int width,int height,@CType(value="CFHD_PixelFormat") int cfhd_PixelFormat,@CType(value="CFHD_EncodedFormat") int cfhd_EncodedFormat,@CType(value="CFHD_EncodingFlags") int cfhd_EncodingFlags,@CType(value="CFHD_EncodingQuality") int encodingQuality);
    @NativeName(value="CFHD_PrepareToEncode")
    private static native int CFHD_PrepareToEncode0(CFHD_EncoderRef encoder,int inputByteSize,int sampleFlags,@CType(value="CFHD_PixelFormat") int cfhd_PixelFormat,@CType(value="CFHD_EncodedFormat") int cfhd_EncodedFormat,@CType(value="CFHD_EncodingFlags") int cfhd_EncodingFlags,@CType(value="CFHD_EncodingQuality") int encodingQuality);
    @NativeName(value="CFHD_ReleaseEncoderPool")
    private static native int CFHD_ReleaseEncoderPool0(CFHD_EncoderPoolRef encoderPoolRef);
    @NativeName(value="CFHD_ReleaseSampleBuffer")
    private static native int CFHD_ReleaseSampleBuffer0(CFHD_EncoderPoolRef encoderPoolRef,CFHD_SampleBufferRef sampleBufferRef);
    @NativeName(value="CFHD_StartEncoderPool")
    private static native int CFHD_StartEncoderPool0(CFHD_EncoderPoolRef encoderPoolRef);

    // Forwards a null allocator, so the native side receives a null CFHD_ALLOCATOR pointer.
    public static CFHD_EncoderRef openEncoder() {
        return openEncoderWithAllocator(null);
    }

    // A zeroed, pointer-sized cell receives the new handle from CFHD_OpenEncoder, and ref.get()
    // reads it out before the cell is freed in finally. If the status is not OK, the cell is still
    // freed and no handle is returned. The handle itself stays open until closeEncoder.
    public static CFHD_EncoderRef openEncoderWithAllocator(Pointer<CFHD.CFHD_ALLOCATOR> allocator) {
        Pointer<CFHD_EncoderRef> ref = STDLib.calloc(1, Library.pointerSize)
                .asPointer(CFHD_EncoderRef.class);
        try {
            CFHDException.checkStatus(CFHD_OpenEncoder(ref, allocator));
            return ref.get();
        } finally {
            STDLib.free(ref);
        }
    }

    // Uses the same out-parameter pattern as openEncoderWithAllocator, but calls
    // CFHD_MetadataOpen. The returned handle is released with closeMetadata.
    public static CFHDMetadata.CFHD_MetadataRef openMetadata() {
        Pointer<CFHDMetadata.CFHD_MetadataRef> ref = STDLib.calloc(1, Library.pointerSize)
                .asPointer(CFHDMetadata.CFHD_MetadataRef.class);
        try {
            CFHDException.checkStatus(CFHD_MetadataOpen(ref));
            return ref.get();
        } finally {
            STDLib.free(ref);
        }
    }

    private static native int CFHD_MetadataOpen(Pointer<CFHDMetadata.CFHD_MetadataRef> metadata);

    // The size passed is value.getBytes(StandardCharsets.UTF_8).length, the UTF-8 byte count, e.g. 5 for
    // "clip1". The native copy of the string is freed whether or not the check throws.
    public static void addStringMetadata(CFHDMetadata.CFHD_MetadataRef metadataRef,int cfhdMetadataId,String value,boolean fileOnly) {
        BytePointer valuePointer = BytePointer.ofUtf8(value);

        try {
            CFHDException.checkStatus(CFHD_MetadataAdd(metadataRef,cfhdMetadataId,CFHD_MetadataType.METADATATYPE_STRING.value(),value.getBytes(StandardCharsets.UTF_8).length,valuePointer,fileOnly));
        }finally {
            STDLib.free(valuePointer);
        }
    }

    // Stores the value in a one-element native int array and declares it as METADATATYPE_UINT32
    // with Library.intSize bytes. A negative int therefore reaches the native side as its unsigned
    // 32-bit pattern, e.g. -1 as 4294967295. The return value is read back from that cell after
    // the add and before the cell is freed.
    public static int addIntMetadata(CFHDMetadata.CFHD_MetadataRef metadataRef,int cfhdMetadataId,int value,boolean fileOnly) {
        IntPointer valuePointer = IntPointer.of(new int[]{value});

        try {
            CFHDException.checkStatus(CFHD_MetadataAdd(metadataRef,cfhdMetadataId,CFHD_MetadataType.METADATATYPE_UINT32.value(),(int)Library.intSize,valuePointer,fileOnly));
            return valuePointer.getInt();
        }finally {
            STDLib.free(valuePointer);
        }
    }

    // sizeInBytes is a Java int declared as size_t, so sizes are limited to the int range on the
    // Java side. metadataValue is an untyped pointer, which lets both string and int callers share
    // it.
    private static native int CFHD_MetadataAdd(CFHDMetadata.CFHD_MetadataRef metadataRef,@CType(value="unsigned int") int cfhdMetadataId,@CType(value="CFHD_MetadataType") int metadataType,@CType(value="size_t") int sizeInBytes,Pointer<?> metadataValue, boolean fileMetadata);

    public static void prepareToEncode(CFHD_EncoderRef encoderRef,int inputByteSize,int sampleFlags,int pixelFormat,int encodedFormat,int encodingFlags,int encodingQuality) {
        CFHDException.checkStatus(CFHD_PrepareToEncode0(encoderRef,inputByteSize,sampleFlags,pixelFormat,encodedFormat,encodingFlags,encodingQuality));
    }

    public static void attachMetadata(CFHD_EncoderRef encoderRef,CFHDMetadata.CFHD_MetadataRef metadataRef) {
        CFHDException.checkStatus(CFHD_MetadataAttach0(encoderRef,metadataRef));
    }

    // sampleBuffer points at the input frame in native memory; the encoded result is fetched
    // afterwards with getSampleData.
    public static void encodeSample(CFHD_EncoderRef encoderRef,BytePointer sampleBuffer,int sampleFlags) {
        CFHDException.checkStatus(CFHDEncoder.CFHD_EncodeSample0(encoderRef,sampleBuffer,sampleFlags));
    }

    // The native call writes a data pointer into sampleData and the byte count into
    // bytesWrittenPointer, and asByteBuffer wraps that pointer with that length. Only the two
    // cells are freed here, not the encoded bytes they refer to.
    public static ByteBuffer getSampleData(CFHD_EncoderRef encoderRef) {
        LongPointer bytesWrittenPointer = LongPointer.allocate();
        PPointer<Byte> sampleData = PPointer.allocate(Byte.class);
        try {
            CFHDException.checkStatus(CFHDEncoder.CFHD_GetSampleData(encoderRef,sampleData,bytesWrittenPointer));
            return sampleData.getPointer().asByteBuffer(bytesWrittenPointer.getBoxedValue());
        }finally {
            STDLib.free(bytesWrittenPointer);
            STDLib.free(sampleData);
        }
    }

    // Arguments are forwarded in order, with numberOfEncoders landing in the native index
    // parameter. The pool handle is read from a zeroed cell that is freed in finally, as in
    // openEncoderWithAllocator.
    public static CFHD_EncoderPoolRef createEncoderPool(int numberOfEncoders,int numberOfFrameThreads,Pointer<CFHD.CFHD_ALLOCATOR> allocator){
        Pointer<CFHD_EncoderPoolRef> encoderPoolPointer = STDLib.calloc(1, Library.pointerSize)
                .asPointer(CFHD_EncoderPoolRef.class);
        try {
            CFHDException.checkStatus(CFHDEncoder.CFHD_CreateEncoderPool(encoderPoolPointer,numberOfEncoders,numberOfFrameThreads,allocator));
            return encoderPoolPointer.get();
        }finally {
            STDLib.free(encoderPoolPointer);
        }
    }

    public static void attachEncoderPoolMetadata(CFHD_EncoderPoolRef encoderPool,CFHDMetadata.CFHD_MetadataRef metadataRef) {
        CFHDException.checkStatus(CFHD_AttachEncoderPoolMetadata0(encoderPool,metadataRef));
    }

    public static void prepareEncoderPool(CFHD_EncoderPoolRef encoderPool,int width,int height,int cfhd_PixelFormat,int cfhd_EncodedFormat,int cfhd_EncodingFlag,int encodingQuality) {
        CFHDException.checkStatus(CFHD_PrepareEncoderPool0(encoderPool,width,height,cfhd_PixelFormat,cfhd_EncodedFormat,cfhd_EncodingFlag,encodingQuality));
    }

    public static void startEncoderPool(CFHD_EncoderPoolRef encoderPoolRef) {
        CFHDException.checkStatus(CFHD_StartEncoderPool0(encoderPoolRef));
    }

    // Submits the sample to the pool together with its own metadata handle. The results are
    // collected through testForSample or waitForSample.
    public static void encodeAsyncSample(CFHD_EncoderPoolRef encoderPool,int sampleSize,BytePointer sampleBuffer,int sampleFlags, CFHDMetadata.CFHD_MetadataRef metaDataRef) {
        CFHDException.checkStatus(CFHD_EncodeAsyncSample0(encoderPool,sampleSize,sampleBuffer,sampleFlags,metaDataRef));
    }

    // Returns null while no encoded sample is ready yet.
    public static PendingBuffer testForSample(CFHD_EncoderPoolRef encoderPool){
        IntPointer frameNumberPointer = IntPointer.allocate();
        Pointer<CFHD_SampleBufferRef> sampleBuffer = STDLib.calloc(1, Library.pointerSize).asPointer(CFHD_SampleBufferRef.class);

        try{
            // The status is compared with CFHD_ERROR.value(), the native code, rather than with an
            // ordinal. NOT_FINISHED returns null, OKAY builds a PendingBuffer, and any other code
            // is handed to CFHDException.checkStatus.
            int result = CFHDEncoder.CFHD_TestForSample(encoderPool,frameNumberPointer,sampleBuffer);
            if(result != CFHD_ERROR.CFHD_ERROR_NOT_FINISHED.value()) {
                if(result != CFHD_ERROR.CFHD_ERROR_OKAY.value()) {
                    CFHDException.checkStatus(result);
                }
                // The frame number cell is uint32_t on the native side but is read as a Java int,
                // so numbers above 2147483647 come back negative.
                return new PendingBuffer(sampleBuffer.get(),frameNumberPointer.getInt());
            }else{
                return null;
            }
        }finally {
            STDLib.free(frameNumberPointer);
            STDLib.free(sampleBuffer);
        }
    }

    // Unlike testForSample, every status, including NOT_FINISHED, goes straight to checkStatus, so
    // this never returns null. The frame number and sample handle are read the same way before
    // both cells are freed.
    public static PendingBuffer waitForSample(CFHD_EncoderPoolRef encoderPool) {
        IntPointer frameNumberPointer = IntPointer.allocate();
        Pointer<CFHD_SampleBufferRef> sampleBuffer = STDLib.calloc(1, Library.pointerSize).asPointer(CFHD_SampleBufferRef.class);

        try{
            CFHDException.checkStatus(CFHDEncoder.CFHD_WaitForSample(encoderPool,frameNumberPointer,sampleBuffer));
            return new PendingBuffer(sampleBuffer.get(),frameNumberPointer.getInt());
        }finally {
            STDLib.free(frameNumberPointer);
            STDLib.free(sampleBuffer);
        }
    }

    // Reads the encoded bytes of a sample buffer obtained from testForSample or waitForSample,
    // using the same data-pointer and size cells as getSampleData. Only the cells are freed, not
    // the sample data.
    public static ByteBuffer getEncodedSample(CFHD_SampleBufferRef buffer) {
        LongPointer assetSize = LongPointer.allocate();
        PPointer<Byte> data = PPointer.allocate(Byte.class);
        try {
            CFHDException.checkStatus(CFHDEncoder.CFHD_GetEncodedSample(buffer,data,assetSize));
            return data.getPointer().asByteBuffer(assetSize.getBoxedValue());
        }finally {
            STDLib.free(assetSize);
            STDLib.free(data);
        }
    }

    public static void releaseSampleBuffer(CFHD_EncoderPoolRef encoderPool,CFHD_SampleBufferRef sampleBufferRef){
        CFHDException.checkStatus(CFHD_ReleaseSampleBuffer0(encoderPool,sampleBufferRef));
    }

    public static void releaseEncoderPool(CFHD_EncoderPoolRef encoderPool) {
        CFHDException.checkStatus(CFHD_ReleaseEncoderPool0(encoderPool));
    }

    public static void closeMetadata(CFHDMetadata.CFHD_MetadataRef metadataRef) {
        // A null handle or a zero peer returns without a native call, so cleanup code can call
        // this on a handle that was never opened.
        if (metadataRef == null || metadataRef.getPeer() == 0L) return;
        CFHDException.checkStatus(CFHDEncoder.CFHD_MetadataClose(metadataRef));
    }

    public static void closeEncoder(CFHD_EncoderRef encoderRef){
        // Applies the same null and zero-peer guard as closeMetadata before closing the native
        // encoder.
        if(encoderRef == null || encoderRef.getPeer() == 0L) return;

        CFHDException.checkStatus(CFHDEncoder.CFHD_CloseEncoder(encoderRef));
    }

    // Typed wrapper for the native pool handle, whose address the protected constructor stores as
    // peer.
    @Includes(value={@Include(value="stdbool.h"), @Include(value="CFHDEncoder.h")})
    public static class CFHD_EncoderPoolRef extends TypedPointer<CFHD_EncoderPoolRef> {
        protected CFHD_EncoderPoolRef(long peer) {
            super(peer,CFHD_EncoderPoolRef.class);
        }
    }

    @Includes(value={@Include(value="stdbool.h"), @Include(value="CFHDEncoder.h")})
    public static class CFHD_EncoderRef extends TypedPointer<CFHD_EncoderRef> {
        protected CFHD_EncoderRef(long peer) {
            super(peer,CFHD_EncoderRef.class);
        }
    }

    @Includes(value={@Include(value="stdbool.h"), @Include(value="CFHDEncoder.h")})
    public static class CFHD_SampleBufferRef extends TypedPointer<CFHD_SampleBufferRef> {
        protected CFHD_SampleBufferRef(long peer) {
            super(peer,CFHD_SampleBufferRef.class);
        }
    }
}
