package de.lanteno.imageio.libraw;

import com.google.common.base.Preconditions;

/**
 * Wraps a native data pointer from LibRaw.getImageData; zero is rejected.
 */
public class LibRaw$libraw_data_t {

    private long peer;

    LibRaw$libraw_data_t(long peer) {
        Preconditions.checkArgument(peer != 0L);
        this.peer = peer;
    }

    public LibRaw$libraw_thumbnail_t getThumbnail() {
        return new LibRaw$libraw_thumbnail_t(thumbnail0(peer));
    }

    private native long thumbnail0(long dataPeer);

}
