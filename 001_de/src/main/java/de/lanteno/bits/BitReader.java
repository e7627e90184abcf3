/*
 * Reads a byte stream bit by bit, most significant bit first, and builds big-endian integers,
 * two-byte char strings and Exp-Golomb codes on the same cursor. The cursor is current, one
 * preloaded byte, and bitPos, the number of bits used from it; bitPos 8 means the byte is used up
 * and the next read loads another. matchesBits peeks ahead without consuming by pulling bytes into
 * the lookahead buffer. loadNextByte drains that buffer before going back to the stream, so peeked
 * bytes are still read in their original order.
 */
package de.lanteno.bits;

import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;

import java.nio.ByteBuffer;

public class BitReader {

  private final ByteStream stream;

  /**
   * Lookahead bytes pulled from the stream by fillBuffer for peeking; while any remain,
   * loadNextByte takes bytes from here instead of the stream.
   */
  private ByteBuffer buffer = null;

  /** The current byte. */
  private int current = -1;

  /** Number of bits already read from {@link #current}. */
  private byte bitPos = 0;


  public BitReader(final ByteBuffer buffer, final int readPosition) {
    this(new ByteBufferStream(buffer, readPosition));
  }


  public BitReader(final ByteStream stream) {
    this.stream = stream;
    // Preloads the first byte with bitPos 0, so current already holds unread data before the first
    // read call.
    this.current = stream.readByte();
  }


  /**
   * Counts bytes, not bits: the stream position, minus bytes still waiting in the lookahead
   * buffer, minus one more while current is loaded but untouched. Right after construction at read
   * position 0, the stream is at 1 and bitPos is 0, so this gives 0.
   */
  public long bitPosition() {
    // number of bytes consumed
    return (stream.getPosition() - (buffer != null ? buffer.remaining() : 0)) - (bitPos == 0 ? 1 : 0);
  }


  /**
   * Read the stream from the start.
   */
  public BitReader(final ByteBuffer buffer) {
    this(buffer, 0);
  }


  private void loadNextByte() {
    bitPos = 0;
    // The 0xff mask maps the signed byte from get() to the range 0..255.
    current = (buffer == null || !buffer.hasRemaining()) ? stream.readByte() : 0xff & buffer.get();
  }


  public int readBit() {
    if (bitPos == 8) {
      loadNextByte();
    }
    // Takes bits from the top down: with current 0xA0 (1010 0000) and bitPos 0 this returns 1,
    // then 0 at bitPos 1. Reaching bitPos 8 leaves the next byte to be loaded on the following
    // call.
    return 0x01 & (current >> 7 - bitPos++);
  }


  public int readBits(final int numBits) {
    // Builds the value most significant bit first; numBits 0 returns 0, and beyond 32 bits the
    // earliest bits are shifted out.
    int result = 0;
    int i = numBits;
    while (i-- > 0) {
      result = (result << 1) | readBit();
    }
    return result;
  }


  public boolean readBoolean() {
    return readBit() != 0;
  }


  /** Reads a single unsigned byte of data from the stream */
  public int readUnsignedByte() {
    // The aligned fast path copies the whole current byte and loads the next one, so bitPos ends
    // at 0; unaligned reads fall back to eight single bits.
    if (isByteAligned()) {
      if (bitPos == 8) loadNextByte();
      final int b = current;
      loadNextByte();
      return b & 0xff;
    }
    return readBits(8);
  }


  public int readUnsignedShort() {
    return (readUnsignedByte() << 8) | readUnsignedByte();
  }


  public int readInt() {
    return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
  }


  public long readLong() {
    // The low half is masked so that a negative second int does not fill the upper 32 bits with
    // ones.
    return (((long) readInt()) << 32) | (readInt() & 0xffffffffL);
  }


  public byte[] readBytes(final int count) {
    return readBytesInto(new byte[count]);
  }


  public byte[] readBytesInto(byte[] result) {
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) readUnsignedByte();
    }
    return result;
  }


  public String readString(int length) {
    // length counts bytes and each char takes two big-endian bytes, so length 5 reads four bytes
    // and yields two chars.
    final char[] result = new char[length / 2];

    for (int i = 0; i < result.length; i++) {
      result[i] = (char) readUnsignedShort();
    }

    return new String(result);
  }


  /** true if the current bit position is byte aligned */
  public boolean isByteAligned() {
    // bitPos 8 counts as aligned because current is used up and the next read starts on a fresh
    // byte.
    return bitPos == 0 || bitPos == 8;
  }


  public boolean matches(final int value) {
    return matchesBits(value, 32);
  }


  public boolean matchesBits(final int value, final int numBits) {
    // Peeks at the next numBits bits without moving the read cursor and compares them with the top
    // numBits bits of value.
    Preconditions.checkArgument(numBits > 0 && numBits <= 32, "numBits has to be in range ]0,32], was %s", numBits);

    // fillBuffer may move an untouched current into the buffer and set bitPos to 8; the branches
    // below rely on that.
    fillBuffer(4);
    // Near the end fewer than four bytes remain: missing bytes read as zero, and bits past the end
    // never match.
    int lookahead = 0;
    for (int i = 0; i < 4; i++) {
      lookahead = lookahead << 8 | (i < buffer.remaining() ? buffer.get(buffer.position() + i) & 0xff : 0);
    }
    // Fails when the unread bits of current plus the buffered bytes are fewer than numBits.
    if (buffer.remaining() * 8 + (bitPos == 0 || bitPos == 8 ? 0 : 8 - bitPos) < numBits) {
      return false;
    }

    if (bitPos == 8) {
      return sameTopBits(value, lookahead, numBits);
    } else {
      final int tail = 8 - bitPos;
      final int headMask = 0xff >>> bitPos;
      // With bitPos 3, headMask is 0x1f: the five unread bits of current move to bits 31..27, and
      // lookahead shifted right by five fills the lower 27 bits. With bitPos 0, all eight bits of
      // current lead.
      final int end = (current & headMask) << (24 + bitPos) | lookahead >>> tail;
      return sameTopBits(value, end, numBits);
    }
  }


  /**
   * Makes at least size bytes available, or fewer at the end of the stream. An untouched current
   * goes in first and is marked used with bitPos 8, then any leftover buffered bytes, then fresh
   * stream bytes, which keeps stream order; flip readies the buffer for reading.
   */
  private ByteBuffer fillBuffer(final int size) {
    if (buffer == null || !buffer.hasRemaining()) {
      buffer = ByteBuffer.allocate(size);
      if (bitPos == 0 && current >= 0) {
        buffer.put((byte) current);
        bitPos = 8;
      }
      stream.readInto(buffer);
      buffer.flip();
    } else {
      if (buffer.remaining() < size) {
        ByteBuffer oldBuffer = buffer;
        buffer = ByteBuffer.allocate(size);
        if (bitPos == 0 && current >= 0) {
          buffer.put((byte) current);
          bitPos = 8;
        }
        buffer.put(oldBuffer);
        stream.readInto(buffer);
        buffer.flip();
      }
    }
    return buffer;
  }


  public int readUnsignedExpGolomb() {
    int numLeadingZeros = 0;
    // The loop also consumes the terminating 1. For 00111: two zeros, then the suffix 11 = 3,
    // giving 2^2 - 1 + 3 = 6; a lone 1 gives 0.
    while (readBit() == 0) {
      numLeadingZeros++;
    }
    int result = 0;
    if (numLeadingZeros > 0) {
      result = (1 << numLeadingZeros) - 1 + readBits(numLeadingZeros);
    }
    return result;
  }


  public int readSignedExpGolomb() {
    final int k = readUnsignedExpGolomb();
    // Odd codes map to positive values and even codes to negative ones: 0 to 0, 1 to 1, 2 to -1, 3
    // to 2, 4 to -2.
    return ((k >> 1) + (k & 1)) * (((k & 1) << 1) - 1);
  }


  /** compares the highest {@code required} bits of both values */
  private boolean sameTopBits(final int a, final int b, int required) {
    // required is 1..32 by the caller's check; for 32 the shift is zero and every bit is compared.
    final int mask = 0xffffffff << (32 - required);
    return (a & mask) == (b & mask);
  }


  @Override public String toString() {
    return "BitReader{" +
           "byteStream=" + stream +
           ", current=" + String.format("0x%02x", current & 0xff).replace(' ', '0') +
           ", currentPos=" + bitPos +
           '}';
  }


  public String readEncodedString(final int numElements) {
    // Fills the lookahead buffer to numElements bytes and returns hexDump's rendering of that
    // buffer.
    return DebugDumps.hexDump(fillBuffer(numElements));
  }


  public void skipTrailingBits() {
    // Reads and discards bits up to the next byte boundary, printing each one to standard error.
    while (!isByteAligned()) {
      int bit = readBit();
      System.err.println("skippin trailing bit: " + bit);
    }
  }


  public void checkTrailingZeros() {
    while (!isByteAligned()) {
      // Each bit skipped up to the byte boundary must be 0; otherwise an IllegalStateException is
      // thrown.
      Preconditions.checkState(0 == readBit(), "expected 0 bit");
    }
  }

}
