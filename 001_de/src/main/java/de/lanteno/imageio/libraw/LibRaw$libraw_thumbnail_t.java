package de.lanteno.imageio.libraw;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * View of a native thumbnail record; each getter reads the native side on every call.
 */
public class LibRaw$libraw_thumbnail_t {

    private long peer;

    LibRaw$libraw_thumbnail_t(long peer) {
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

    public ByteBuffer getData() {
        // The buffer spans tlength0 bytes, starting at the address from thumb0.
        final long size = tlength0(peer);
        final long thumb = thumb0(peer);
        return new ThumbnailPointer(thumb).asByteBuffer(size);
    }

    private native long tlength0(long thumbPeer);

    private native long thumb0(long thumbPeer);

}
