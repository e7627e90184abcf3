/*
 * Adapts a seeded streaming xxHash64 to Guava's HashFunction interface. newHasher() gives each
 * caller a fresh XxHash64Hasher carrying this function's seed, and that hasher does the digesting.
 * Only the no-argument newHasher() path produces hashes. Every one-shot hash method and the sized
 * newHasher throw UnsupportedOperationException, so callers must feed bytes through a Hasher and
 * then call hash().
 */
package de.lanteno.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class XxHash64Function implements HashFunction {
    /**
     * Passed unchanged to every hasher, so two functions with different seeds give different
     * hashes for the same input.
     */
    private final long seed;

    public XxHash64Function(long seed) {
        this.seed = seed;
    }

    /**
     * Seed 0 is the instance HashAlgorithm.XXHASH64 holds, so hashes made through the enum are
     * comparable with one another.
     */
    public static XxHash64Function create() {
        return new XxHash64Function(0);
    }

    @Override
    public Hasher newHasher() {
        return new XxHash64Hasher(seed);
    }

    @Override
    public Hasher newHasher(int i) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashInt(int i) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashLong(long l) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashBytes(byte[] bytes) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashBytes(byte[] bytes, int i, int i1) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashBytes(ByteBuffer byteBuffer) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashUnencodedChars(CharSequence charSequence) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashString(CharSequence charSequence, Charset charset) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public <T> HashCode hashObject(T t, Funnel<? super T> funnel) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    /**
     * Matches the 8-byte HashCode that XxHash64Hasher.hash() builds from the 64-bit value.
     */
    @Override
    public int bits() {
        return 64;
    }
}
