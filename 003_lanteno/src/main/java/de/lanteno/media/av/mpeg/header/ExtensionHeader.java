/*
 * Decodes the extension headers that follow a 0x000001B5 start code, choosing one of four private
 * subclasses by the 4-bit extension id. create checks the start code and dispatches on the id.
 * Each subclass's read() then walks the payload with a BitReader from startOffset+4, re-checks the
 * id nibble and fills its public fields. The variable-size subclasses compute length() from flags
 * that only read() sets, so before read() it reports the size with every optional part absent.
 * Writing is not supported: each subclass's writer() throws IllegalStateException.
 */
package de.lanteno.media.av.mpeg.header;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;

public abstract class ExtensionHeader implements StreamHeader{

  /**
   * Extension ids, matched against the first four payload bits; the constructor and create accept
   * only these four.
   */
  private static final int TYPE_SEQUENCE = 0x01;
  private static final int TYPE_SEQUENCE_DISPLAY = 0x02;
  private static final int TYPE_QUANT_MATRIX = 0x03;
  private static final int TYPE_PICTURE_ENCODING = 0x08;

  /**
   * Shared buffer holding the stream; subclasses read at positions counted from startOffset, which
   * points at the first byte of the start code.
   */
  protected final ByteBuffer buffer;
  protected final int startOffset;

  /**
   * Set once by the constructor and compared in each read() against the first four payload bits,
   * so a header built with one id over bytes carrying another fails with IllegalStateException.
   */
  protected int extensionId;

  /**
   * Rejects any id outside the four constants with IllegalArgumentException, so a subclass passing
   * a wrong constant fails at construction.
   */
  protected ExtensionHeader(ByteBuffer buffer, int startOffset, int extensionId) {
    Preconditions.checkArgument(
        extensionId == TYPE_PICTURE_ENCODING || extensionId == TYPE_QUANT_MATRIX || extensionId == TYPE_SEQUENCE || extensionId == TYPE_SEQUENCE_DISPLAY,
        "unsupported extension type %02x", extensionId);
    this.buffer = buffer;
    this.startOffset = startOffset;
    this.extensionId = extensionId;
  }

  /**
   * Verifies that the four bytes at startOffset are 0x000001B5 (IllegalStateException otherwise),
   * then builds the subclass for the id. Nothing is decoded yet, so the caller must call read().
   * An unknown id throws IllegalArgumentException here.
   */
  static ExtensionHeader create(ByteBuffer buffer, int startOffset, int extensionId) {
    HeaderParser.checkStartCode(buffer, startOffset, HeaderParser.EXTENSION_START_CODE);
    switch (extensionId) {
    case TYPE_QUANT_MATRIX : return new QuantMatrixExtensionHeader(buffer, startOffset);
    case TYPE_PICTURE_ENCODING : return new PictureEncodingExtensionHeader(buffer, startOffset);
    case TYPE_SEQUENCE : return  new SequenceExtensionHeader(buffer, startOffset);
    case TYPE_SEQUENCE_DISPLAY : return new SequenceDisplayExtensionHeader(buffer, startOffset);
    default: throw new IllegalArgumentException(String.format("unsupported extension type %02x", extensionId));
    }
  }

  @Override
  public int startCode() {
    return HeaderParser.EXTENSION_START_CODE;
  }

  @Override
  public int offset() {
    return startOffset;
  }

  /**
   * Fixed-size extension with 48 payload bits. It is only reachable through create, so outside
   * code sees it as an ExtensionHeader.
   */
  private static class SequenceExtensionHeader extends ExtensionHeader {
    public int profileAndLevel;
    public boolean progressiveSequence;
    public int chromaFormat;
    public int hSize;
    public int vSize;
    public int bitRate;
    public int vbvBuffer;
    public boolean lowDelay;
    public int frameRateNum;
    public int frameRateDen;

    public SequenceExtensionHeader(ByteBuffer buffer, int startOffset) {
      super(buffer, startOffset, TYPE_SEQUENCE);
    }

    @Override public String toString() {
      return "SequenceExtensionHeader{" +
          "profileAndLevel=" + profileAndLevel +
          ", progressiveSequence=" + progressiveSequence +
          ", chromaFormat=" + chromaFormat +
          ", hSize=" + hSize +
          ", vSize=" + vSize +
          ", bitRate=" + bitRate +
          ", vbvBuffer=" + vbvBuffer +
          ", lowDelay=" + lowDelay +
          ", frameRateNum=" + frameRateNum +
          ", frameRateDen=" + frameRateDen +
          '}';
    }

    @Override
    public int length() {
      // Start code plus 6 payload bytes: 4+8+1+2+2+2+12+1+8+1+2+5 = 48 bits.
      return 4 + 6;
    }

    @Override public StreamHeader read() {
      BitReader reader = new BitReader(buffer, startOffset+4);
      Preconditions.checkState(extensionId == reader.readBits(4));
      profileAndLevel = reader.readBits(8);
      progressiveSequence = reader.readBoolean();
      chromaFormat = reader.readBits(2);
      hSize = reader.readBits(2);
      vSize = reader.readBits(2);
      bitRate = reader.readBits(12);
      // A marker bit of 0 means the bytes do not match this layout, and parsing stops with
      // IllegalStateException.
      int markerBit = reader.readBit();
      if (1 != markerBit) {
        throw new IllegalStateException("read " + markerBit + ", expected 1");
      }
      vbvBuffer = reader.readBits(8);
      lowDelay = reader.readBoolean();
      frameRateNum = reader.readBits(2);
      frameRateDen = reader.readBits(5);
      return this;
    }

    @Override public HeaderWriter writer() {
      throw new IllegalStateException("writing not supported");
    }
  }
  
  /**
   * Variable-size extension whose three colour fields are present only when colorDescFlag is set.
   */
  private static class SequenceDisplayExtensionHeader extends ExtensionHeader {
    
    public int videoFormat;
    public boolean colorDescFlag;
    public int colorPrimaries;
    public int transferCharacteristics;
    public int colorMatrix;
    public int displayHSize;
    public int displayVSize;

    public SequenceDisplayExtensionHeader(ByteBuffer buffer, int startOffset) {
      super(buffer, startOffset, TYPE_SEQUENCE_DISPLAY);
    }

    @Override public String toString() {
      return "SequenceDisplayExtensionHeader{" +
          "videoFormat=" + videoFormat +
          ", colorDescFlag=" + colorDescFlag +
          (colorDescFlag ? ", colorPrimaries=" + colorPrimaries +
          ", transferCharacteristics=" + transferCharacteristics +
          ", colorMatrix=" + colorMatrix : "")  +
          ", displayHSize=" + displayHSize +
          ", displayVSize=" + displayVSize +
          '}';
    }

    @Override
    public int length() {
      // Without a colour description the payload is 4+3+1+14+1+14+3 = 40 bits, 5 bytes. The three
      // 8-bit colour fields add 24 bits, giving 64 bits, 8 bytes. Until read() runs colorDescFlag
      // is false, so this returns 9.
      return 4 + (colorDescFlag ? 8 : 5);
    }

    @Override public StreamHeader read() {
      BitReader reader = new BitReader(buffer, startOffset+4);
      Preconditions.checkState(extensionId == reader.readBits(4));
      videoFormat = reader.readBits(3);
      colorDescFlag = reader.readBoolean();
      // When the flag is clear the colour fields keep their previous values (0 on a fresh
      // instance), and toString omits them.
      if (colorDescFlag) {
        colorPrimaries = reader.readBits(8);
        transferCharacteristics = reader.readBits(8);
        colorMatrix = reader.readBits(8);
      }
      displayHSize = reader.readBits(14);
      int markerBit = reader.readBit();
      Preconditions.checkState(1 == markerBit, "read " + markerBit + ", expected 1");
      displayVSize = reader.readBits(14);
      // The three trailing bits end the payload and must be zero.
      int leftOver = reader.readBits(3);
      Preconditions.checkState(0 == leftOver, "read " + leftOver + ", expected 0");
      return this;
    }

    @Override public HeaderWriter writer() {
      throw new IllegalStateException("writing not supported");
    }
  }

  /**
   * Picture-level extension. fCodes holds four 4-bit codes in read order [0][0], [0][1], [1][0],
   * [1][1]. The composite-display fields are read only when compositeDisplay is set.
   */
  private static class PictureEncodingExtensionHeader extends ExtensionHeader {

    int[][] fCodes = new int[2][2]; 
    public int intraDCPrecision;
    public int pictureStructure;
    public boolean topFieldFirst;
    public boolean framePredFrameDct;
    public boolean concealmentMotionVectors;
    public boolean qScaleType;
    public boolean intraVlcFormat;
    public boolean alternateScan;
    public boolean repeatFirstField;
    public boolean chroma420Type;
    public boolean progressiveFrame;
    public boolean compositeDisplay;
    public boolean vAxis;
    public int fieldSequence;
    public boolean subCarrier;
    public int burstAmplitude;
    public int subCarrierPhase;

    public PictureEncodingExtensionHeader(ByteBuffer buffer, int startOffset) {
      super(buffer, startOffset, TYPE_PICTURE_ENCODING);
    }

    @Override public String toString() {
      return "PictureEncodingExtensionHeader{" +
          "fCode=" + formatFCodes() +
          ", intraDCPrecision=" + intraDCPrecision +
          ", pictureStructure=" + pictureStructure +
          ", topFieldFirst=" + topFieldFirst +
          ", framePredFrameDct=" + framePredFrameDct +
          ", concealmentMotionVectors=" + concealmentMotionVectors +
          ", qScaleType=" + qScaleType +
          ", intraVlcFormat=" + intraVlcFormat +
          ", alternateScan=" + alternateScan +
          ", repeatFirstField=" + repeatFirstField +
          ", chroma420Type=" + chroma420Type +
          ", progressiveFrame=" + progressiveFrame +
          ", compositeDisplay=" + compositeDisplay +
          (compositeDisplay ? "" +
          ", vAxis=" + vAxis +
          ", fieldSequence=" + fieldSequence +
          ", subCarrier=" + subCarrier +
          ", burstAmplitude=" + burstAmplitude +
          ", subCarrierPhase=" + subCarrierPhase : "") +
          '}';
    }

    private String formatFCodes() {
      return "[[" + fCodes[0][0] + ", " + fCodes[0][1] + "], [" + fCodes[1][0] + ", " + fCodes[1][1] + "]]";
    }

    @Override
    public int length() {
      // With compositeDisplay the payload is 34 fixed bits plus 20 optional bits and 2 zero bits,
      // 56 bits or 7 bytes; otherwise 5 payload bytes are counted. Before read() compositeDisplay
      // is false, so this returns 9.
      return 4 /* startcode */ + (compositeDisplay ? 7: 5); 
    }

    @Override public StreamHeader read() {
        BitReader reader = new BitReader(buffer, startOffset+4);
        Preconditions.checkState(extensionId == reader.readBits(4));
        fCodes[0][0] = reader.readBits(4);
        fCodes[0][1] = reader.readBits(4);
        fCodes[1][0] = reader.readBits(4);
        fCodes[1][1] = reader.readBits(4);
        intraDCPrecision = reader.readBits(2);
        pictureStructure = reader.readBits(2);
        topFieldFirst = reader.readBoolean();
        framePredFrameDct = reader.readBoolean();
        concealmentMotionVectors = reader.readBoolean();
        qScaleType = reader.readBoolean();
        intraVlcFormat = reader.readBoolean();
        alternateScan = reader.readBoolean();
        repeatFirstField = reader.readBoolean();
        chroma420Type = reader.readBoolean();
        progressiveFrame = reader.readBoolean();
        compositeDisplay = reader.readBoolean();
        // Each branch ends by consuming padding bits that must all be zero; a nonzero value throws
        // IllegalStateException.
        if (compositeDisplay) {
          vAxis = reader.readBoolean();
          fieldSequence = reader.readBits(3);
          subCarrier = reader.readBoolean();
          burstAmplitude = reader.readBits(7);
          subCarrierPhase = reader.readBits(8);
          int leftOver = reader.readBits(2);
          if (0 != leftOver) {
            throw new IllegalStateException("read " + leftOver + ", expected 0");
          }
        } else {
          int leftOver = reader.readBits(5);
          if (0 != leftOver) {
            throw new IllegalStateException("read " + leftOver + ", expected 0");
          }
        }
        return this;
    }

    @Override public HeaderWriter writer() {
      throw new IllegalStateException("writing not supported");
    }
  }
  
  /**
   * Extension that announces up to four quantiser matrices; the matrix values are skipped and only
   * the load flags are kept.
   */
  private static class QuantMatrixExtensionHeader extends ExtensionHeader  {

    public QuantMatrixExtensionHeader(ByteBuffer buffer, int startOffset) {
      super(buffer, startOffset, TYPE_QUANT_MATRIX);
    }

    public boolean loadIntraQuantiserMatrix;
    public boolean loadNonIntraQuantiserMatrix;
    public boolean loadChromaIntraQuantiserMatrix;
    public boolean loadChromaNonIntraQuantiserMatrix;

    @Override public String toString() {
      return "QuantMatrixExtensionHeader{" +
          "loadIntraQuantiserMatrix=" + loadIntraQuantiserMatrix +
          ", loadNonIntraQuantiserMatrix=" + loadNonIntraQuantiserMatrix +
          ", loadChromaIntraQuantiserMatrix=" + loadChromaIntraQuantiserMatrix +
          ", loadChromaNonIntraQuantiserMatrix=" + loadChromaNonIntraQuantiserMatrix +
          '}';
    }

    @Override
    public int length() {
      // One payload byte holds the 4-bit id and four flags, plus 64 bytes per loaded matrix.
      // Example: only the intra matrix loaded gives 4+1+64 = 69.
      return 4 + 1 + (loadIntraQuantiserMatrix ? 64 : 0) + (loadNonIntraQuantiserMatrix ? 64 : 0)
          + (loadChromaIntraQuantiserMatrix ? 64 : 0) + (loadChromaNonIntraQuantiserMatrix ? 64 : 0);
    }

    @Override public StreamHeader read() {
        BitReader reader = new BitReader(buffer, startOffset+4);
        Preconditions.checkState(extensionId == reader.readBits(4));
        // each loaded matrix is skipped, 64 values of 8 bits
        loadIntraQuantiserMatrix = reader.readBoolean();
        if (loadIntraQuantiserMatrix) {
        reader.readBits(8*64);
        }
        // Each flag is read only after the preceding matrix, if any, has been consumed, so the
        // order of these four reads fixes where every later flag is found.
        loadNonIntraQuantiserMatrix = reader.readBoolean();
        if (loadNonIntraQuantiserMatrix) {
          reader.readBits(8*64);
        }
      
        loadChromaIntraQuantiserMatrix = reader.readBoolean();
        if (loadChromaIntraQuantiserMatrix) {
          reader.readBits(8*64);
        }
        loadChromaNonIntraQuantiserMatrix = reader.readBoolean();
        if (loadChromaNonIntraQuantiserMatrix) {
          reader.readBits(8*64);
        }
        return this;
    }

    @Override public HeaderWriter writer() {
      throw new IllegalStateException("writing not supported");
    }
  }
}
