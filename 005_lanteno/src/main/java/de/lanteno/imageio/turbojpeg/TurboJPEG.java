/*
 * Static wrappers over native JPEG coding. Each wrapper takes a handle holding a native peer,
 * requires direct buffers, passes their addresses and enum ordinals to a native method, and turns
 * a -1 status into TurboJPEGException. A handle from createDecompressor serves readHeader and
 * decompress, a handle from createCompressor serves compress, and destroy releases either kind.
 * compress returns a buffer over memory filled in on the native side, and free hands such an
 * address back to the native library.
 */
package de.lanteno.imageio.turbojpeg;

import com.google.common.base.Preconditions;

import de.lanteno.imageio.ImageIO;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * {@link ImageIO} implementation for the JPEG media type using the
 * libjpeg-turbo library.
 */
public class TurboJPEG extends ImageIO {

    /**
     * A zero peer means native initialization failed, and the exception that is thrown carries no
     * detail.
     */
    public static tjhandle createDecompressor() {
        long decompressorPeer = tjInitDecompress0();
        if (decompressorPeer == 0) {
            throw new TurboJPEGException();
        }
        return new tjhandle(decompressorPeer);
    }

    private static native long tjInitDecompress0();


    public static tjhandle createCompressor() {
        long compressorPeer = tjInitCompress0();
        if (compressorPeer == 0) {
            throw new TurboJPEGException();
        }
        return new tjhandle(compressorPeer);
    }

    private static native long tjInitCompress0();
    

    @Nonnull
    public static JpegHeader readHeader(@Nonnull final tjhandle handle, @Nonnull final ByteBuffer jpegBuffer) {
        // The handle must hold a non-zero peer and the buffer must be direct, because only its
        // address is handed to native code.
        Preconditions.checkArgument(handle != null && handle.getPeer() != 0);
        Preconditions.checkArgument(jpegBuffer != null && jpegBuffer.isDirect());

        long jpegBufferPeer = Pointer.fromByteBuffer(jpegBuffer).getPeer();
        // The JPEG length is taken from limit, not from remaining.
        long jpegSize = jpegBuffer.limit();

        // Four native int cells receive the outputs, and the finally block frees them whether or
        // not the call fails.
        IntPointer widthP = IntPointer.allocate();
        IntPointer heightP = IntPointer.allocate();
        IntPointer subsamplingP = IntPointer.allocate();
        IntPointer colorspaceP = IntPointer.allocate();
        try {
            long handlePeer = handle.getPeer();
            TurboJPEGException.throwIfError(tjDecompressHeader30(handlePeer, jpegBufferPeer, jpegSize, widthP.getPeer(), heightP.getPeer(), subsamplingP.getPeer(), colorspaceP.getPeer()));
            // Native codes are mapped back by ordinal; an unknown code throws
            // IllegalArgumentException, and the cells are still freed.
            return new JpegHeader(widthP.get(), heightP.get(), Subsampling.fromOrdinal(subsamplingP.get()), Colorspace.fromOrdinal(colorspaceP.get()));
        } finally {
            STDLib.free(widthP);
            STDLib.free(heightP);
            STDLib.free(subsamplingP);
            STDLib.free(colorspaceP);
        }
    }

    private static native int tjDecompressHeader30(long handlePeer, long jpegBuf, long jpegSize, long widthPtr, long heightPtr, long jpegSubsamp, long jpegColorspace);


    public static void decompress(@Nonnull final tjhandle handle, @Nonnull final ByteBuffer jpegBuffer, 
            @Nonnull final ByteBuffer codedImageBuffer, int desiredWidth, int desiredHeight, 
            int codedImageByteWidth, @Nonnull final PixelFormat desiredPixelFormat, int flags) {
        // Both buffers must be direct, since only their addresses reach native code, and
        // codedImageByteWidth gives the bytes per output row.
        Preconditions.checkArgument(handle != null && handle.getPeer() != 0);
        Preconditions.checkArgument(jpegBuffer != null && jpegBuffer.isDirect());
        Preconditions.checkArgument(codedImageBuffer != null && codedImageBuffer.isDirect());
        Preconditions.checkArgument(desiredPixelFormat != null);
        long jpegBufferPeer = Pointer.fromByteBuffer(jpegBuffer).getPeer();
        int jpegSize = jpegBuffer.limit();
        long codedImagePeer = Pointer.fromByteBuffer(codedImageBuffer).getPeer();
        // desiredPixelFormat travels as its ordinal, so the PixelFormat declaration order must
        // match the native numbering.
        TurboJPEGException.throwIfError(tjDecompress20(
                        handle.getPeer(), jpegBufferPeer, jpegSize, codedImagePeer, 
                        desiredWidth, desiredHeight, codedImageByteWidth, desiredPixelFormat.ordinal(), 
                        flags));
    }


    private static native int tjDecompress20(long handlePeer, long jpegBuf, long jpegSize, long dstBuf, int desiredWidth, int desiredHeight, int dstByteWidth, int desiredPixelFormat, int flags);

    
    public static ByteBuffer compress(@Nonnull final tjhandle handle, @Nonnull final ByteBuffer codedImageBuffer, 
            int codedImageWidth, int codedImageHeight, int codedImageByteWidth, 
            @Nonnull final PixelFormat codedPixelFormat, @Nonnull final Subsampling subsampling, 
            int jpegQuality, int flags) {
        Preconditions.checkArgument(handle != null && handle.getPeer() != 0);
        Preconditions.checkArgument(codedImageBuffer != null && codedImageBuffer.isDirect());
        
        // Out-cells: one pointer cell for the address of the compressed JPEG and one long cell for
        // its length.
        PPointer jpegBufP = PPointer.allocate(Byte.class);
        LongPointer jpegSizeP = LongPointer.allocate();
        try {
            TurboJPEGException.throwIfError(tjCompress2(
                    handle.getPeer(), 
                    Pointer.fromByteBuffer(codedImageBuffer).getPeer(),
                    codedImageWidth, codedImageHeight, codedImageByteWidth, codedPixelFormat.ordinal(), 
                    jpegBufP.getPeer(), jpegSizeP.getPeer(), subsampling.ordinal(), jpegQuality, flags));
            // The returned buffer spans jpegSizeP.get() bytes starting at the address written into
            // jpegBufP.
            return jpegBufP.get().asByteBuffer(jpegSizeP.get());
        } finally {
            // The two cells are freed even when compression throws.
            STDLib.free(jpegBufP);
            STDLib.free(jpegSizeP);
        }
    }
    private static native int tjCompress2(long handlePeer, long srcBuf, int width, int pitch, int height, int pixelFormat, long jpegBuf, long jpegSize, int jpegSubsamp, int jpegQual, int flags);
    
    
    public static void free(ByteBuffer buffer) {
    	// Rejects a buffer whose address is zero before passing that address to tjFree.
    	Preconditions.checkArgument(Pointer.fromByteBuffer(buffer).getPeer() != 0l);
        tjFree(Pointer.fromByteBuffer(buffer).getPeer());
    }
    
    private static native int tjFree(long buffer);
    
    
    /**
     * The handle object itself is not modified here, so after a successful call its peer no longer
     * refers to a live native handle and the handle must not be reused.
     */
    public static void destroy(tjhandle handle) {
        long handlePeer = handle.getPeer();
        Preconditions.checkArgument(handlePeer != 0);
        TurboJPEGException.throwIfError(tjDestroy0(handlePeer));
    }

    private static native int tjDestroy0(long handlePeer);
}
