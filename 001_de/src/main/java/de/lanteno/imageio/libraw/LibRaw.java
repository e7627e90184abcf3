/*
 * Loads a raw image from an IoSource into native memory, hands it to a native decoder handle, and
 * exposes the decoded thumbnail through nested wrappers around native pointers. open creates the
 * handle, copies the whole source into a malloc'd buffer and opens it from there. unpackThumbnail
 * has to run before the thumbnail fields are read through getImageData().getThumbnail(). The
 * handle and the copied buffer are held together and released together by dispose.
 */
package de.lanteno.imageio.libraw;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.content.IoSource;
import de.lanteno.imageio.ImageIoNative;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

@SuppressWarnings("unused")
public class LibRaw extends ImageIoNative implements Disposable {

    /**
     * Native handle from create0. The constructor rejects 0, so every constructed instance starts
     * with a nonzero handle.
     */
    private long peer;
    /**
     * Copy of the source bytes, set only after a successful open so that dispose can free it along
     * with the handle.
     */
    private ByteBuffer buffer;

    private LibRaw() {
        peer = create0();
        Preconditions.checkState(peer != 0L);
    }

    private static native long create0();


    public static LibRaw open(IoSource ioSource)
        throws LibRawException, IOException
    {
        final LibRaw libRaw = new LibRaw();
        final long size = ioSource.getSize();
        final ByteBuffer buffer = STDLib.malloc(size).asByteBuffer(size);
        try (final ReadableByteChannel channel = ioSource.openChannel()) {
            // One read may fill only part of the buffer, so reading repeats until the buffer is
            // full or the channel reports end of stream with -1.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) { }
            LibRawException.checkResult(
                libRaw.open_buffer0(
                    libRaw.peer,
                    Pointer.fromByteBuffer(buffer).getPeer(),
                    size));
        } catch (Exception ex) {
            // On any failure the buffer and the handle are released here before rethrowing,
            // because the caller never receives an object it could dispose.
            STDLib.freeByteBuffer(buffer);
            libRaw.dispose0(libRaw.peer);
            throw ex;
        }
        libRaw.buffer = buffer;
        return libRaw;
    }

    private native int open_buffer0(long dataPeer, long bufferPeer, long size);

    public void unpackThumbnail()
        throws LibRawException
    {
        LibRawException.checkResult(unpack_thumb0(peer));
    }

    private native int unpack_thumb0(long dataPeer);


    public libraw_data_t getImageData() {
        return new libraw_data_t(imgdata0(peer));
    }

    private native long imgdata0(long dataPeer);

    @Override
    public void dispose() {
        STDLib.freeByteBuffer(buffer);
        dispose0(peer);
    }

    private native void dispose0(long dataPeer);

    public static class libraw_data_t {

        private long peer;

        libraw_data_t(long peer) {
            Preconditions.checkArgument(peer != 0L);
            this.peer = peer;
        }

        public libraw_thumbnail_t getThumbnail() {
            return new libraw_thumbnail_t(thumbnail0(peer));
        }

        private native long thumbnail0(long dataPeer);

    }

    public static class libraw_thumbnail_t {

        private long peer;

        libraw_thumbnail_t(long peer) {
            Preconditions.checkArgument(peer != 0L);
            this.peer = peer;
        }

        public int getWidth() {
            return twidth0(peer);
        }

        private native int twidth0(long thumbPeer);

        public int getHeight() {
            return theight0(peer);
        }

        private native int theight0(long thumbPeer);

        public ThumbnailFormat getFormat() {
            return ThumbnailFormat.fromValue(tformat0(peer));
        }

        private native int tformat0(long thumbPeer);

        /**
         * Returns a buffer starting at the thumb0 address and sized by tlength0; a thumbnail
         * length of 5000 gives a 5000-byte buffer.
         */
        public ByteBuffer getData() {
            final long size = tlength0(peer);
            final long thumb = thumb0(peer);
            return new ThumbnailPointer(thumb).asByteBuffer(size);
        }

        private native long tlength0(long thumbPeer);

        private native long thumb0(long thumbPeer);

    }
}
