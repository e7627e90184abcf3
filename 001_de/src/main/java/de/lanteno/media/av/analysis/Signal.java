package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The collected samples of one audio channel, one unsigned byte a sample (the analyzer resamples
 * to 8 bit before collecting).
 */
public class Signal {

    private byte[] data = new byte[32000];
    private int length;

    void add(byte sample) {
        if (length == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[length++] = sample;
    }

    /**
     * A read-only view of the samples, positioned at the first one.
     */
    public ByteBuffer getData() {
        return ByteBuffer.wrap(data, 0, length).slice().asReadOnlyBuffer();
    }

    public int getLength() {
        return length;
    }

    /**
     * Mean absolute difference of the samples, mapped to [-1, 1) and halved, so the result lies in
     * [0, 1]; the other signal is read shifted by sampleSkip samples, and missing samples count as
     * silence.
     */
    public double distance(Signal other, int sampleSkip) {
        Preconditions.checkNotNull(other);
        int sampleCount = Math.max(length, other.length);
        double diff = 0;
        for (int i = 0; i < sampleCount; i++) {
            float v1 = i < length ? normalize(data[i]) : 0;
            float v2 = i + sampleSkip < other.length ? normalize(other.data[i + sampleSkip]) : 0;
            diff += Math.abs(v1 - v2);
        }
        return diff / sampleCount / 2;
    }

    private static float normalize(byte b) {
        // 0 maps to -1.0, 128 to 0.0, and 255 to about 0.992.
        return (UnsignedBytes.toInt(b) - 128.0f) / 128.0f;
    }
}
