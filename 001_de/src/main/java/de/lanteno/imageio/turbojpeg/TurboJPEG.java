/*
 * Static bridge to a native JPEG decompressor. A caller gets a handle from createDecompressor,
 * reads dimensions and format with readHeader, decompresses into its own direct output buffer with
 * decompress, and releases the handle with destroy. Native status codes go through
 * TurboJpegException.checkResult, which throws only on -1 and does so through SneakyThrows.
 * Because of that, readHeader, decompress and destroy can throw the checked exception without
 * declaring it.
 */
package de.lanteno.imageio.turbojpeg;

import com.google.common.base.Preconditions;

import de.lanteno.imageio.ImageIoNative;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.TypedPointer;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class TurboJPEG
    extends ImageIoNative
{

    public static tjhandle createDecompressor()
        throws TurboJpegException
    {
        final long handle = tjInitDecompress20();
        // A zero handle means initialisation failed.
        if (handle == 0L) {
            throw new TurboJpegException();
        }
        return new tjhandle(handle);
    }

    private native static long tjInitDecompress20();

    @Nonnull
    public static ImageHeader readHeader(
        @Nonnull tjhandle handle,
        @Nonnull ByteBuffer buffer)
    {
        Preconditions.checkArgument(
            (handle != null) && (handle.getPeer() != 0L));
        Preconditions.checkArgument(
            (buffer != null) && buffer.isDirect());

        // Both methods pass limit() as the input length, so a direct buffer with capacity 4096 and
        // limit 1000 sends 1000.
        final long inputPeer = Pointer.fromByteBuffer(buffer).getPeer();
        final long inputLength = buffer.limit();

        // Four native ints serve as out-parameters; the native call writes the width, the height
        // and the two codes through their addresses.
        final IntPointer widthPointer = IntPointer.allocate();
        final IntPointer heightPointer = IntPointer.allocate();
        final IntPointer subsamplingPointer = IntPointer.allocate();
        final IntPointer colorspacePointer = IntPointer.allocate();
        try {
            TurboJpegException.checkResult(
                tjDecompressHeader30(
                    handle.getPeer(),
                    inputPeer,
                    inputLength,
                    widthPointer.getPeer(),
                    heightPointer.getPeer(),
                    subsamplingPointer.getPeer(),
                    colorspacePointer.getPeer()));
            final int width = widthPointer.get();
            final int height = heightPointer.get();
            // Codes are mapped by ordinal, so an unknown code throws IllegalArgumentException even
            // after the native call has succeeded.
            final Subsampling subsampling =
                Subsampling.fromValue(subsamplingPointer.get());
            final Colorspace colorspace =
                Colorspace.fromValue(colorspacePointer.get());
            return new ImageHeader(width, height, subsampling, colorspace);
        } finally {
            // Runs on success and on every exception, so the four allocations are freed whether
            // the header call, the reads or the enum mapping fails.
            STDLib.free(widthPointer);
            STDLib.free(heightPointer);
            STDLib.free(subsamplingPointer);
            STDLib.free(colorspacePointer);
        }
    }

    private native static int tjDecompressHeader30(
        long handlePeer,
        long inputPeer,
        long inputLength,
        long widthPeer,
        long heightPeer,
        long subsamplingPeer,
        long colorspacePeer);


    public static void decompress(
        @Nonnull tjhandle handle,
        @Nonnull ByteBuffer input,
        @Nonnull ByteBuffer output,
        int width, int height, int stride,
        @Nonnull PixelFormat pixelFormat,
        int flags)
    {
        Preconditions.checkArgument(
            (handle != null) && (handle.getPeer() != 0L));
        Preconditions.checkArgument(
            (input != null) && input.isDirect());
        Preconditions.checkArgument(
            (output != null) && output.isDirect());
        Preconditions.checkArgument(
            pixelFormat != null);
        // pixelFormat is sent as its ordinal, so TJPF_RGB goes as 0; width, height, stride and
        // flags go through unchanged.
        TurboJpegException.checkResult(
            tjDecompress20(
                handle.getPeer(),
                Pointer.fromByteBuffer(input).getPeer(),
                input.limit(),
                Pointer.fromByteBuffer(output).getPeer(),
                width,
                height,
                stride,
                pixelFormat.ordinal(),
                flags));
    }

    private native static int tjDecompress20(
        long handlePeer,
        long inputPeer,
        long inputLength,
        long outputPeer,
        int width,
        int height,
        int stride,
        int format,
        int flags);

    public static void destroy(tjhandle handle) {
        // handle must be non-null, since getPeer is called on it directly.
        TurboJpegException.checkResult(tjDestroy0(handle.getPeer()));
    }

    private native static int tjDestroy0(long tjhandle);

    /**
     * Wrapper for <code>tjhandle</code>.
     */
    public static class tjhandle
        extends TypedPointer<tjhandle>
    {

        /**
         * Tags the raw handle address with its class through TypedPointer.
         */
        tjhandle(long peer) {
            super(peer, tjhandle.class);
        }

    }
}
