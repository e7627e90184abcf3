/*
 * Input stream wrapper that feeds every byte handed to the caller into a streaming 64-bit xxHash.
 * getChecksum returns the hash of all bytes read so far as 8 big-endian bytes, and it can be
 * called at any point.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

public class HashingInputStream extends FilterInputStream {

    private static final int ZERO = 0;
    private StreamingXXHash64 hasher = XXHashFactory.fastestInstance().newStreamingHash64(ZERO);

    public HashingInputStream(InputStream in) {
        super(Preconditions.checkNotNull(in));
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            hasher.update(new byte[]{(byte) b}, ZERO, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        int ret = in.read(bytes, off, len);
        // Only the ret bytes actually filled from off onward are hashed, and a zero-length read
        // adds nothing.
        if (ret != -1) {
            hasher.update(bytes, off, ret);
        }
        return ret;
    }

    public byte[] getChecksum() {
        return Longs.toByteArray(hasher.getValue());
    }
}
