/*
 * Reads a most-significant-bit-first stream from a byte array, one bit at a time, with fixed-width
 * and Exp-Golomb reads built on readBit. It holds the current byte plus one lookahead byte;
 * bitPosition counts bits already taken from currentByte. A reader over n bytes yields exactly n*8
 * bits, and then readBit throws IllegalStateException.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import com.google.common.base.Preconditions;

public class BitReader {

    private final byte[] data;

    private int currentByte;
    private int nextByte;

    int bytePosition;
    int bitPosition;

    /**
     * Needs at least two bytes because the current and lookahead bytes are both loaded up front.
     */
    public BitReader(byte[] data) {
        Preconditions.checkArgument(data != null && data.length >= 2);
        this.data = data;
        this.currentByte = data[bytePosition++];
        this.nextByte = data[bytePosition++];
    }

    public int readBit() {
        if (bitPosition == 8) {
            if (!loadNextByte()) {
                throw new IllegalStateException("no more bits available");
            }
        }

        int b = (currentByte >> (8 - (bitPosition + 1))) & 1;
        bitPosition++;
        return b;
    }

    public int readShort() {
        return readBits(16);
    }

    public byte readByte() {
        return (byte) readBits(8);
    }

    /**
     * Counts leading zeros n, reads n more bits and adds 2^n - 1; e.g. 00111 gives n=2 and bits 3,
     * so the result is 6, while a lone 1 gives 0.
     */
    public int readUnsignedExpGolomb() {
        long r = 0;
        int numZeros = 0;

        while (readBit() == 0) {
            numZeros++;
        }

        if (numZeros > 0) {
            long dwBits = readBits(numZeros);
            r = dwBits + ((1 << numZeros) - 1);
        }

        return (int) r;
    }

    /**
     * Maps 1, 2, 3, 4 to 1, -1, 2, -2, so odd codes turn positive and even codes negative; e.g. 6
     * gives -3.
     */
    public int readSignedExpGolomb() {
        int r = readUnsignedExpGolomb();
        r = ((r >> 1) + (r & 0x01)) * ((r & 0x01) * 2 + (-1));
        return r;
    }

    public void skipBits(int count) {
        readBits(count);
    }

    public int readBits(int n) {
        int r = 0;

        for (int i = 0; i < n; i++) {
            r = r << 1;
            r = r | readBit();
        }

        return r;
    }

    /**
     * Moves the lookahead into currentByte and pads with 0 past the end; it fails only once
     * bytePosition has passed data.length, after the last real byte is used up.
     */
    private boolean loadNextByte() {
        if (bytePosition > data.length) {
            return false;
        }

        currentByte = nextByte;
        nextByte = bytePosition < data.length ? data[bytePosition] : 0;
        bytePosition++;
        bitPosition = 0;
        return true;
    }

}
