/*
 * Wraps a native image reader handle. open creates it from a UTF-8 file name and an optional spec,
 * readImage fills a caller's buffer, getSpec and getFormatName query it, and close and then
 * destroy end it. Errors from open take their text from a static error source because no instance
 * exists yet; later failures use the instance's own error text.
 */
package de.lanteno.imageio.oiio;

import com.google.common.base.Preconditions;

import de.lanteno.imageio.ImageIoNative;
import de.lanteno.jni.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

public class ImageInput
    extends ImageIoNative
{

    private long peer;

    private ImageInput(long peer) {
        this.peer = peer;
    }

    public static ImageInput open(@Nonnull String fileName) {

        return ImageInput.open(fileName, null);

    }

    @SneakyThrows
    public static ImageInput open(@Nonnull String fileName, ImageSpec spec) {

        Preconditions.checkNotNull(fileName);

        // A null spec is passed as address 0, and a 0 result means the open failed.
        final long peer = open0(
            fileName.getBytes(StandardCharsets.UTF_8),
            (spec != null) ? spec.peer : 0L);
        if (peer == 0L) {
            throw new ImageInputException(ImageInput.getGlobalError());
        }
        return new ImageInput(peer);

    }

    private static native long open0(@Nonnull byte[] fileName, long spec);


    @SneakyThrows
    public void readImage(@Nonnull ByteBuffer buffer, long xBegin, long xEnd) {

        Preconditions.checkNotNull(buffer);
        // The buffer must resolve to a nonzero native address; xBegin and xEnd are passed to the
        // native read unchanged.
        final long bufferPeer = Pointer.fromByteBuffer(buffer).getPeer();
        Preconditions.checkArgument(bufferPeer != 0L);

        if (!read_image0(peer, bufferPeer, xBegin, xEnd)) {
            throw new ImageInputException(getError());
        }

    }

    private native boolean read_image0(
        long peer, long bufferPeer, long xBegin, long xEnd);


    public void close()
        throws ImageInputException
    {
        if (!close0(peer)) {
            throw new ImageInputException(getError());
        }
    }

    private native boolean close0(long peer);


    public String getFormatName() {
        return new String(format_name0(peer), StandardCharsets.UTF_8);
    }

    public native byte[] format_name0(long peer);


    public ImageSpec getSpec() {
        // A zero handle fails with IllegalStateException. The returned spec wraps the existing
        // native pointer through the package constructor instead of allocating a new one.
        Preconditions.checkState(peer != 0L);
        return new ImageSpec(spec0(peer));
    }

    private native long spec0(long peer);


    public String getError() {
        return new String(get_error0(peer), StandardCharsets.UTF_8);
    }

    public native byte[] get_error0(long peer);


    /**
     * Skips null inputs and zero handles, and always returns null so a caller can clear its
     * reference in the same assignment.
     */
    public static ImageInput destroy(ImageInput imageInput) {
        if (imageInput != null) {
            if (imageInput.peer != 0L) {
                destroy0(imageInput.peer);
            }
        }
        return null;
    }

    public native static void destroy0(long peer);


    public static String getGlobalError() {
        return new String(get_error_static0(), StandardCharsets.UTF_8);
    }

    public native static byte[] get_error_static0();


    @Override
    public String toString() {

        return "ImageInput{"
            + "peer=0x" + Long.toHexString(peer)
            + '}';

    }

}
