/*
 * Feeds bytes into an lz4-java streaming xxHash64 and returns its 64-bit state as a Guava
 * HashCode. Input arrives only through putByte and the offset/length form of putBytes. Both update
 * the same stream, so successive calls accumulate in call order. Every other put method throws
 * UnsupportedOperationException, so callers holding a generic Hasher must stick to those two.
 */
package de.lanteno.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.primitives.Longs;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

public class XxHash64Hasher implements Hasher {
    private final StreamingXXHash64 hasher;
    private final long seed;

    public XxHash64Hasher(long seed) {
        this.seed = seed;
        // fastestInstance picks whichever implementation is available on this platform; the hash
        // value is the same whichever one is chosen.
        this.hasher = XXHashFactory.fastestInstance().newStreamingHash64(seed);
    }

    @Override
    public Hasher putByte(byte b) {
        // Wraps the single byte in a one-element array so it goes through the same update path as
        // bulk input; for example, putByte(7) hashes exactly like putBytes({7}, 0, 1).
        putBytes(new byte[]{b}, 0, 1);
        return this;
    }

    @Override
    public Hasher putBytes(byte[] bytes) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putBytes(byte[] bytes, int i, int i1) {
        // i is the start index and i1 the count, so (buf, 4, 8) hashes buf[4] through buf[11].
        hasher.update(bytes, i, i1);
        return this;
    }

    @Override
    public Hasher putBytes(ByteBuffer byteBuffer) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putShort(short i) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putInt(int i) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putLong(long l) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putFloat(float v) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putDouble(double v) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putBoolean(boolean b) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putChar(char c) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putUnencodedChars(CharSequence charSequence) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putString(CharSequence charSequence, Charset charset) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public <T> Hasher putObject(T t, Funnel<? super T> funnel) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public HashCode hash() {
        // Longs.toByteArray writes the value big-endian, so 0x0102030405060708 becomes the
        // HashCode bytes 01 02 03 04 05 06 07 08.
        return HashCode.fromBytes(Longs.toByteArray(hasher.getValue()));
    }
}
