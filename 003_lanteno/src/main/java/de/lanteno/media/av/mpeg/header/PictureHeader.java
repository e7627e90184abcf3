/*
 * Reads and rewrites the picture header that follows a 0x00000100 start code in a shared
 * ByteBuffer. read() decodes temporal reference, coding type and VBV delay, then forward vector
 * fields for P and B pictures and backward ones for B only. length() and toString follow the same
 * coding-type rule. PictureHeaderWriter writes single fields at fixed bit positions into the
 * buffer and mirrors them into the header's fields, which the vector setters consult.
 */
package de.lanteno.media.av.mpeg.header;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;
import de.lanteno.bitio.BitWriter;

import java.nio.ByteBuffer;

public class PictureHeader implements StreamHeader {

  private final ByteBuffer buffer;
  private final int startOffset;

  private int temporalReference;
  /**
   * FORBIDDEN until read() or the writer sets a type, so length() returns 8 and neither vector
   * counts as present.
   */
  private CodingType codingType = CodingType.FORBIDDEN;
  private int vbvDelay;
  private int fullPelForwardVector;
  private int forwardFCode;
  private int fullPelBackwardVector;
  private int backwardFCode;

  private PictureHeader(ByteBuffer buffer, int startOffset) {
    Preconditions.checkNotNull(buffer);
    Preconditions.checkArgument(startOffset >= 0, "startOffset must not be negative");
    this.buffer = buffer;
    this.startOffset = startOffset;
  }
  
  @Override
  public int startCode() {
    return HeaderParser.SEQUENCE_START_CODE_PICTURE;
  }
  
  @Override public int length() {
    return 4 + (hasForwardVector() ? 5 : 4);
  }
  
  @Override
  public int offset() {
    return startOffset;
  }
  
  public int getTemporalReference() {
    return temporalReference;
  }

  public int getVbvDelay() {
    return vbvDelay;
  }

  public int getFullPelForwardVector() {
    return fullPelForwardVector;
  }

  public int getForwardFCode() {
    return forwardFCode;
  }

  public int getFullPelBackwardVector() {
    return fullPelBackwardVector;
  }

  public int getBackwardFCode() {
    return backwardFCode;
  }

  public CodingType getCodingType() {
    return codingType;
  }

  @Override public String toString() {
    return "PictureHeader{" +
        "temporalReference=" + temporalReference +
        ", codingType=" + codingType +
        ", vbvDelay=" + vbvDelay +
        (hasForwardVector() ? ", fullFelForwardVector=" + fullPelForwardVector +
        ", forwarFCode=" + forwardFCode : "") +
        (hasBackwardVector() ? ", fullFellBackVector=" + fullPelBackwardVector +
        ", backwardFCode=" + backwardFCode : "") +
        '}';
  }

  /**
   * Compares decoded fields only, not buffer or offset.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PictureHeader that = (PictureHeader) o;

    if (backwardFCode != that.backwardFCode) return false;
    if (forwardFCode != that.forwardFCode) return false;
    if (fullPelForwardVector != that.fullPelForwardVector) return false;
    if (fullPelBackwardVector != that.fullPelBackwardVector) return false;
    if (temporalReference != that.temporalReference) return false;
    if (vbvDelay != that.vbvDelay) return false;
    if (codingType != that.codingType) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = temporalReference;
    result = 31 * result + vbvDelay;
    result = 31 * result + fullPelForwardVector;
    result = 31 * result + forwardFCode;
    result = 31 * result + fullPelBackwardVector;
    result = 31 * result + backwardFCode;
    result = 31 * result + codingType.hashCode();
    return result;
  }

  static PictureHeader parse(ByteBuffer buffer, int startOffset) {
    HeaderParser.checkStartCode(buffer, startOffset, HeaderParser.SEQUENCE_START_CODE_PICTURE);
    return new PictureHeader(buffer, startOffset);
  }

  /**
   * Skips the start code check; HeaderParser.create calls this and writes the start code
   * afterwards.
   */
  static PictureHeader wrap(ByteBuffer buffer, int startOffset) {
    return new PictureHeader(buffer, startOffset);
  }

  public enum CodingType {
    FORBIDDEN, I, P, B, D, RESERVED1, RESERVED2, RESERVED3;

    /**
     * Maps a 3-bit value by ordinal, e.g. 1 to I, 2 to P, 3 to B. Every value 0..7 finds a
     * constant; anything else throws.
     */
    public static CodingType fromValue(int i) {
      for (CodingType ct : values()) {
        if (ct.ordinal() == i)
          return ct;
      }
      throw new IllegalArgumentException("invalid coding type " + i);
    }
  }

  /**
   * Positions passed to seek are (byte, bit) pairs matching read(): payload bit k sits at byte 4 +
   * k/8, bit k%8. Example: the coding type starts at payload bit 10, hence (5, 2).
   */
  public static class PictureHeaderWriter implements HeaderWriter {

    private final BitWriter writer;
    private final PictureHeader header;

    public PictureHeaderWriter(PictureHeader header) {
      this.header = header;
      writer = new BitWriter(header.buffer, header.startOffset);
    }

    public void setTemporalReference(int temporalReference) {
      header.temporalReference = temporalReference;
      writer.seek(4, 0);
      writer.writeBits(temporalReference, 10);
    }

    public void setCodingType(CodingType codingType) {
      header.codingType = codingType;
      writer.seek(5, 2);
      writer.writeBits(codingType.ordinal(), 3);
    }

    public void setVbvDelay(int vbvDelay) {
      header.vbvDelay = vbvDelay;
      writer.seek(5, 5);
      writer.writeBits(vbvDelay, 16);
    }

    /**
     * Requires the header's coding type to be P or B already, so setCodingType or read() must run
     * before this and the other vector setters. It writes 0, the only value read() accepts.
     */
    public void setFullPelForwardVector() {
      Preconditions.checkState(header.hasForwardVector(), "fullFelForwardVector only allowed for CodingType.B or CodingType.P");
      header.fullPelForwardVector = 0;
      writer.seek(7, 5);
      writer.writeBit(0);
    }

    public void setForwardFCode() {
      Preconditions.checkState(header.hasForwardVector(), "forwardFCode only allowed for CodingType.B or CodingType.P");
      // Always 7, in the field and in the buffer.
      header.forwardFCode = 7;
      writer.seek(7, 6);
      writer.writeBits(7, 3);
    }

    /**
     * B pictures only; payload bit 33, hence (8, 1).
     */
    public void setFullPelBackwardVector() {
      Preconditions.checkState(header.hasBackwardVector(), "fullFellBackVector only allowed for CodingType.B");
      header.fullPelBackwardVector = 0;
      writer.seek(8, 1);
      writer.writeBit(0);
    }

    public void setBackwardFCode() {
      Preconditions.checkState(header.hasBackwardVector(), "backwardFCode only allowed for CodingType.B");
      header.backwardFCode = 7;
      writer.seek(8, 2);
      writer.writeBits(7, 3);
    }
  }

  private boolean hasBackwardVector() {
    return this.codingType == CodingType.B;
  }

  private boolean hasForwardVector() {
    return this.codingType == CodingType.P || this.codingType == CodingType.B;
  }

  public PictureHeaderWriter writer2() {
    return new PictureHeaderWriter(this);
  }

  @Override public HeaderWriter writer() {
    return writer2();
  }

  @Override public PictureHeader read() {
    BitReader reader = new BitReader(buffer, startOffset + 4);
    this.temporalReference = reader.readBits(10);
    // The coding type must be decoded first, because it decides which vector fields follow.
    this.codingType = CodingType.fromValue(reader.readBits(3));
    this.vbvDelay = reader.readBits(16);

    if (hasForwardVector()) {
      this.fullPelForwardVector = reader.readBit();
      // A 1 here throws IllegalStateException before the f code is read.
      Preconditions.checkState(fullPelForwardVector == 0, "illegal value read, expected 0, read " + fullPelForwardVector);
      this.forwardFCode = reader.readBits(3);
    }

    if (hasBackwardVector()) {
      this.fullPelBackwardVector = reader.readBit();
      Preconditions.checkState(fullPelBackwardVector == 0, "illegal value read, expected 0, read " + fullPelBackwardVector);
      this.backwardFCode = reader.readBits(3);
    }

    return this;
  }
  
}
