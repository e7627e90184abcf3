/*
 * Reads a whole raw image from a ChannelSource into a malloc'd native buffer, hands that buffer to
 * a native decoder handle, and exposes the embedded thumbnail through thin wrappers over native
 * pointers. The call order is open, then unpackThumb, then getImageData().getThumbnail() to read
 * width, height, format and bytes. Each accessor is a JNI call keyed by a long handle. The LibRaw
 * instance holds both the decoder handle and the input buffer, and dispose frees them together.
 */
package de.lanteno.imageio.libraw;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.base.Disposable;
import de.lanteno.content.ChannelSource;
import de.lanteno.imageio.ImageIO;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class LibRaw extends ImageIO implements Disposable {

    /**
     * Wraps a native pointer to the decoder's image data; the constructor rejects a zero handle,
     * so a zero from imgdata0 surfaces as IllegalArgumentException.
     */
    public static class libraw_data_t {
        private long handle;

        private libraw_data_t(final long handle) {
            checkArgument(handle != 0);
            this.handle = handle;
        }

        /**
         * Each call builds a new wrapper; a zero thumbnail pointer throws IllegalArgumentException
         * in the libraw_thumbnail_t constructor.
         */
        public libraw_thumbnail_t getThumbnail() {
            return new libraw_thumbnail_t(thumbnail0(handle));
        }

        private native long thumbnail0(long handle);
    }


    public static class libraw_thumbnail_t {

        private static class ThumbnailDataPointer extends BytePointer {
            ThumbnailDataPointer(final long address) {
                super(address);
            }
        }

        private long handle;

        private libraw_thumbnail_t(final long handle) {
            checkArgument(handle != 0);
            this.handle = handle;
        }

        public int getWidth() {
            return twidth0(handle);
        }

        private native int twidth0(long handle);

        public int getHeight() {
            return theight0(handle);
        }

        private native int theight0(long handle);

        /**
         * The native integer is mapped by enum position, so the constant order in ThumbnailFormat
         * must match the native numbering; for example, 1 maps to THUMBNAIL_JPEG.
         */
        public ThumbnailFormat getFormat() {
            return ThumbnailFormat.fromOrdinal(tformat0(handle));
        }

        private native int tformat0(long handle);

        /**
         * Reads the length and the data address from native code on every call and wraps them as a
         * ByteBuffer of that length; the local handle shadows the field and holds the data
         * address, not the thumbnail handle.
         */
        public ByteBuffer getData() {
            long length = tlength0(handle);
            long handle = thumb0(this.handle);
            return new ThumbnailDataPointer(handle).asByteBuffer(length);
        }

        private native long tlength0(long handle);

        private native long thumb0(long handle);
    }


    public enum ThumbnailFormat {
        THUMBNAIL_UNKNOWN,
        THUMBNAIL_JPEG,
        THUMBNAIL_BITMAP,
        THUMBNAIL_LAYER,
        THUMBNAIL_ROLLEI;

        /**
         * Linear scan over the five constants; any ordinal outside 0 to 4 throws
         * IllegalArgumentException.
         */
        private static ThumbnailFormat fromOrdinal(int ordinal) {
            for (ThumbnailFormat value : ThumbnailFormat.values()) {
                if (value.ordinal() == ordinal) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unsupported value: " + ordinal);
        }
    }


    private long handle;
    /**
     * Holds the file bytes given to the decoder; it is set only after a successful open and is
     * freed in dispose.
     */
    private ByteBuffer buffer;

    private LibRaw() {
        handle = create0();
        checkState(handle != 0);
    }

    private static native long create0();

    /**
     * Sizes the buffer from source.size() and fills it until it is full or the channel reports end
     * of stream. It then passes the buffer's address and that same size to the decoder, whatever
     * count was actually read.
     */
    public static LibRaw open(ChannelSource source) throws LibRawException, IOException {
        LibRaw rawData = new LibRaw();
        long length = source.size();

        ByteBuffer buffer = STDLib.malloc(length).asByteBuffer(length);

        try (ReadableByteChannel channel = source.openChannel()) {
            // read returns -1 at end of stream, which stops the loop; a return of 0 keeps it
            // looping.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) { }

            int result0 = rawData.open_buffer0(rawData.handle, Pointer.fromByteBuffer(buffer).getPeer(), length);
            LibRawException.checkResult(result0);

            // The buffer is stored only after success, so dispose frees it later; on failure the
            // catch block frees it instead.
            rawData.buffer = buffer;

            return rawData;
        } catch (Exception e) {
            STDLib.freeByteBuffer(buffer);
            rawData.dispose0(rawData.handle);
            throw e;
        }
    }

    private native int open_buffer0(long handle, long buffer, long length);

    /**
     * Must follow a successful open; a nonzero native status becomes LibRawException.
     */
    public void unpackThumb() throws LibRawException {
        int result = unpack_thumb0(handle);
        LibRawException.checkResult(result);
    }

    private native int unpack_thumb0(long handle);

    public libraw_data_t getImageData() {
        return new libraw_data_t(imgdata0(handle));
    }

    private native long imgdata0(long handle);


    /**
     * Frees the input buffer first and then the decoder handle.
     */
    @Override
    public void dispose() {
        STDLib.freeByteBuffer(buffer);
        dispose0(handle);
    }

    private native void dispose0(long handle);
}
