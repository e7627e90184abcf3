/*
 * Adapts a streaming XXH64 hasher to Guava's HashFunction so that HashAlgorithm can offer it next
 * to Guava's MD5 and SHA-1. Only newHasher() works: it returns an XxHasher started with this
 * function's seed. The sized newHasher and every one-shot hash method throw
 * UnsupportedOperationException. Callers must therefore feed data through the returned Hasher and
 * then call hash().
 */
package de.lanteno.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class XxHashFunction implements HashFunction {

    /**
     * Seed given to every XxHasher this function creates; it fixes the hasher's starting state.
     */
    private final long seed;

    public XxHashFunction(long seed) {
        this.seed = seed;
    }

    /**
     * Seed 0 is the one used by HashAlgorithm.XXHASH64.
     */
    public static XxHashFunction createDefault() {
        return new XxHashFunction(0);
    }

    @Override
    public Hasher newHasher() {
        return new XxHasher(seed);
    }

    @Override
    public Hasher newHasher(int expectedInputSize) {
        // Even the size-hinted variant throws, so code that passes an expected input size fails
        // with this function.
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashInt(int input) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashLong(long input) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashBytes(byte[] input) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashBytes(byte[] input, int off, int len) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashBytes(ByteBuffer input) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashUnencodedChars(CharSequence input) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public HashCode hashString(CharSequence input, Charset charset) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    @Override
    public <T> HashCode hashObject(T instance, Funnel<? super T> funnel) {
        throw new UnsupportedOperationException("Operation not supported in HashFunctionXXHash64");
    }

    /**
     * Matches the 8-byte HashCode that XxHasher.hash() builds from the 64-bit digest.
     */
    @Override
    public int bits() {
        return 64;
    }
}
