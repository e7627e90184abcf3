/*
 * Wraps a StreamingXXHash64 from lz4-java as a Guava Hasher. Bytes passed to putByte or to the
 * ranged putBytes go into one streaming state, and hash() turns that state's current 64-bit value
 * into an 8-byte HashCode. Every other put method, including the plain putBytes(byte[]) overload,
 * throws UnsupportedOperationException, so callers must pass arrays with an explicit offset and
 * length.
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

public class XxHasher implements Hasher {
    /**
     * Running state that holds all bytes fed so far; it is never reset, so each instance hashes
     * one stream.
     */
    private final StreamingXXHash64 hasher;
    private final long seed;

    public XxHasher(long seed) {
        this.seed = seed;
        // fastestInstance picks the quickest implementation the library can load, and the seed
        // sets the initial state of the digest.
        this.hasher = XXHashFactory.fastestInstance().newStreamingHash64(seed);
    }

    @Override
    public Hasher putByte(byte b) {
        // A single byte is sent through the ranged overload as a one-element array, so it updates
        // the same streaming state.
        putBytes(new byte[] {b}, 0, 1);
        return this;
    }

    @Override
    public Hasher putBytes(byte[] bytes) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putBytes(byte[] bytes, int off, int len) {
        // Each call appends to the running digest, so successive calls hash as if their ranges
        // formed one contiguous input.
        hasher.update(bytes, off, len);
        return this;
    }

    @Override
    public Hasher putBytes(ByteBuffer bytes) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putShort(short s) {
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
    public Hasher putFloat(float f) {
        throw new UnsupportedOperationException("Operation not supported in HasherXXHash64");
    }

    @Override
    public Hasher putDouble(double d) {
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
        // getValue reads the digest without ending the stream, so more input may follow.
        // Longs.toByteArray is big-endian: a value of 1 becomes seven zero bytes followed by 01.
        return HashCode.fromBytes(Longs.toByteArray(hasher.getValue()));
    }
}
