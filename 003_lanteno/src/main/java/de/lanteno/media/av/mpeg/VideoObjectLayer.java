/*
 * Parses the header fields of an MPEG unit whose start code value is 32 into fields of one object.
 * create checks the start code at the given offset and builds an instance that holds only the
 * buffer and offset, and nothing is read until parseBody. parseBody skips the four start-code
 * bytes and walks the bit fields in stream order with a BitReader. Which fields follow depends on
 * earlier flags: the identifier flag, aspect ratio, control parameters, shape, sprite mode and
 * quant type. Fields absent from the stream keep their Java defaults (0, false or null), and
 * toString prints every field either way.
 */
package de.lanteno.media.av.mpeg;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;

public class VideoObjectLayer implements MpegUnit {

    /**
     * Held by reference and read by parseBody starting four bytes past startOffset.
     */
    private final ByteBuffer buffer;

    /**
     * Position of the unit's start code in buffer, which getOffset returns unchanged.
     */
    private final int startOffset;

    private boolean randomAccessible;

    private int objectTypeIndication;

    private boolean isObjectLayerIdentifier;

    /**
     * Stays 0 when the identifier flag is 0. Later tests treat 0 like version 1: it passes "<= 1"
     * for the one-bit sprite field and fails "> 1" for sadctDisable.
     */
    private int videoObjectLayerVerid;

    private int videoObjectLayerPriority;

    /**
     * Decoded from a 4-bit code; EXTENDED_PAR is the only value that makes parseBody read parWidth
     * and parHeight.
     */
    private VideoObjectLayer.AspectRatio2 aspectRatio;

    /**
     * Set only for EXTENDED_PAR, otherwise 0; the same holds for parHeight.
     */
    private int parWidth;

    private int parHeight;

    private boolean volControlParameters;

    /**
     * Remains null when volControlParameters is false, because the chroma bits are only read
     * inside that block.
     */
    private VideoObjectLayer.ChromaFormat chromaFormat;

    private boolean lowDelay;

    private boolean vbvParameters;

    /**
     * Decides how much of the layer parseBody reads: BINARY_ONLY stops after the timing fields,
     * and only RECTANGULAR carries width and height.
     */
    private VideoObjectLayer.VideoObjectLayerShape videoObjectLayerShape;

    private int vopTimeIncrementResolution;

    private boolean fixedVopRate;

    /**
     * Read with a bit width derived from vopTimeIncrementResolution, and only when fixedVopRate is
     * true.
     */
    private int fixedVopTimeIncrement;

    private int videoObjectLayerWidth;

    private int videoObjectLayerHeight;

    private boolean interlaced;

    private boolean obmcDisable;

    /**
     * Holds 0 or 1 when read as one bit, and 0 to 3 when read as two bits; only 1 and 2 lead to
     * further sprite fields.
     */
    private int spriteEnabled;

    private int spriteWidth;

    private int spriteHeight;

    private int spriteLeftCoordinate;

    private int spriteTopCoordinate;

    private int noOfSpriteWarpings;

    private int spriteWarpingAccuracy;

    private boolean spriteBrightnessChange;

    private boolean lowLatencySpriteEnable;

    private boolean sadctDisable;

    private boolean not8Bit;

    private int quantPrecision;

    private int bitsPerPixel;

    private boolean noGrayQuantUpdate;

    private boolean compositionMethod;

    private boolean linearComposition;

    private boolean quantType;

    private boolean loadIntraQuantMat;

    private boolean loadNonIntraQuantMat;

    /**
     * Does no validation; create performs the start-code check before calling this.
     */
    public VideoObjectLayer(ByteBuffer buffer, int startOffset) {
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getTypeCode() {
        // Matches the value that create passes to MpegScanner.checkStartCode.
        return 32;
    }

    @Override
    public int getHeaderLength() {
        return 0;
    }

    @Override
    public MpegUnit parseBody() {
        // Adding 4 skips the 32-bit start code word, so the first bit read is the
        // random-accessible flag.
        BitReader reader = new BitReader(buffer, startOffset + 4);
        randomAccessible = reader.readBoolean();
        // The object type indication is a full 8-bit field.
        objectTypeIndication = reader.readByte();
        isObjectLayerIdentifier = reader.readBoolean();
        // With the identifier flag set, 4 version bits and 3 priority bits follow; without it both
        // fields stay 0.
        if (isObjectLayerIdentifier) {
            videoObjectLayerVerid = reader.readBits(4);
            videoObjectLayerPriority = reader.readBits(3);
        }
        // fromCode maps all 16 values of a 4-bit code, so this call cannot throw.
        aspectRatio = VideoObjectLayer.AspectRatio2.fromCode(reader.readBits(4));
        if (aspectRatio == VideoObjectLayer.AspectRatio2.EXTENDED_PAR) {
            parWidth = reader.readByte();
            parHeight = reader.readByte();
        }
        volControlParameters = reader.readBoolean();
        if (volControlParameters) {
            chromaFormat = VideoObjectLayer.ChromaFormat.fromCode(reader.readBits(2));
            lowDelay = reader.readBoolean();
            vbvParameters = reader.readBoolean();
            // The VBV parameters are stepped over without being kept: 15+1+15+1+15+1+3+11+1+15+1 =
            // 79 bits, where each 1 is a marker that must read as 1 or an IllegalArgumentException
            // is thrown.
            if (vbvParameters) {
                reader.readBits(15);
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                reader.readBits(15);
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                reader.readBits(15);
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                reader.readBits(3);
                reader.readBits(11);
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                reader.readBits(15);
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
            }
        }

        // A 2-bit code covers exactly the four shapes, so fromCode cannot throw here.
        videoObjectLayerShape = VideoObjectLayer.VideoObjectLayerShape.fromCode(reader.readBits(2));
        if (videoObjectLayerShape == VideoObjectLayer.VideoObjectLayerShape.GRAYSCALE && videoObjectLayerVerid == 1) {
            reader.readBits(4);
        }
        // vopTimeIncrementResolution is framed by two marker bits that must both be 1.
        Preconditions.checkArgument(reader.readBit() == 1, "expected marker bit with value 1");
        vopTimeIncrementResolution = reader.readBits(16);
        Preconditions.checkArgument(reader.readBit() == 1, "expected marker bit with value 1");
        if (fixedVopRate = reader.readBoolean()) {
            // The field width is ceil(log2(resolution)). For example, a resolution of 30 gives
            // log2 30 ≈ 4.91 and so 5 bits, and 1000 gives ≈ 9.97 and so 10 bits.
            fixedVopTimeIncrement = reader.readBits((int) Math.ceil(Math.log(vopTimeIncrementResolution) / Math.log(2)));
        }

        // For BINARY_ONLY, none of the fields below are read and they keep their defaults.
        if (videoObjectLayerShape != VideoObjectLayer.VideoObjectLayerShape.BINARY_ONLY) {
            if (videoObjectLayerShape == VideoObjectLayer.VideoObjectLayerShape.RECTANGULAR) {
                // Width and height are 13 bits each, and each is surrounded by marker bits:
                // marker, width, marker, height, marker.
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                videoObjectLayerWidth = reader.readBits(13);
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                videoObjectLayerHeight = reader.readBits(13);
                Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
            }

            interlaced = reader.readBoolean();
            obmcDisable = reader.readBoolean();
            // With version 1, or no version given, spriteEnabled is one bit (0 or 1). Otherwise it
            // is two bits (0 to 3).
            if (videoObjectLayerVerid <= 1) {
                spriteEnabled = reader.readBit();
            } else {
                spriteEnabled = reader.readBits(2);
            }
            // Values 0 and 3 read no sprite fields at all. Value 2 skips the geometry and the
            // low-latency flag but still reads the warping fields.
            if (spriteEnabled == 1 || spriteEnabled == 2) {
                // Value 1 adds four 13-bit sprite geometry fields, each followed by a marker bit
                // that must be 1.
                if (spriteEnabled == 1) {
                    spriteWidth = reader.readBits(13);
                    Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                    spriteHeight = reader.readBits(13);
                    Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                    spriteLeftCoordinate = reader.readBits(13);
                    Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                    spriteTopCoordinate = reader.readBits(13);
                    Preconditions.checkArgument(1 == reader.readBit(), "marker bit expected");
                }
                // The number of warpings is a 6-bit field and the warping accuracy a 2-bit field.
                noOfSpriteWarpings = reader.readBits(6);
                spriteWarpingAccuracy = reader.readBits(2);
                spriteBrightnessChange = reader.readBoolean();
                // Inside this block, only value 1 reaches the low-latency flag.
                if (spriteEnabled != 2) {
                    lowLatencySpriteEnable = reader.readBoolean();
                }
            }

                // sadctDisable is read only when the version is above 1 and the shape is not
                // rectangular.
                if (videoObjectLayerVerid > 1 && videoObjectLayerShape != VideoObjectLayer.VideoObjectLayerShape.RECTANGULAR) {
                    sadctDisable = reader.readBoolean();
                }

                // When not8Bit is set, a 4-bit quant precision and a 4-bit bits-per-pixel follow;
                // otherwise both stay 0.
                if (not8Bit = reader.readBoolean()) {
                    quantPrecision = reader.readBits(4);
                    bitsPerPixel = reader.readBits(4);
                }

                // Only grayscale shape carries these three one-bit flags.
                if (videoObjectLayerShape == VideoObjectLayer.VideoObjectLayerShape.GRAYSCALE) {
                    noGrayQuantUpdate = reader.readBoolean();
                    compositionMethod = reader.readBoolean();
                    linearComposition = reader.readBoolean();
                }

                // The two matrix flags are read only when quantType is set; otherwise both stay
                // false.
                if (quantType = reader.readBoolean()) {
                    if (loadIntraQuantMat = reader.readBoolean()) {
                        // Matrix entries are skipped one byte at a time up to a zero byte or 64
                        // entries. No values are kept, and only the flag records that a matrix was
                        // present.
                        for (int i = 0; i < 64 && reader.readByte() != 0; i++) {
                        }
                    }

                    // The non-intra matrix is skipped the same way as the intra one. A leading
                    // zero byte consumes one byte and ends the loop, and 64 non-zero bytes consume
                    // 64 bytes with no 65th read.
                    if (loadNonIntraQuantMat = reader.readBoolean()) {
                        for (int i = 0; i < 64 && reader.readByte() != 0; i++) {

                        }
                    }

                    // For grayscale shape, parsing ends here with a message on standard error, and
                    // the same object is returned as on the normal path.
                    if (videoObjectLayerShape == VideoObjectLayer.VideoObjectLayerShape.GRAYSCALE) {
                        System.err.println("shape grayscale, can not proceed...");
                        return this;
                    }
                }
        }

        return this;
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    /**
     * Throws through checkStartCode if the word at offset is not the start code for 32. Parsing is
     * left to a later parseBody call.
     */
    public static MpegUnit create(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, 32);
        return new VideoObjectLayer(buffer, offset);
    }

    @Override
    public String toString() {
        // Some labels differ from the field names, for example randomAccessibleVol,
        // videoObjectTypeIndication and aspectRatioInfo, which matters when searching logs.
        final StringBuilder sb = new StringBuilder("VideoObjectLayer{");
        sb.append("randomAccessibleVol=").append(randomAccessible);
        sb.append(", videoObjectTypeIndication=").append(objectTypeIndication);
        sb.append(", isObjectLayerIdentifier=").append(isObjectLayerIdentifier);
        sb.append(", videoObjectLayerVerid=").append(videoObjectLayerVerid);
        sb.append(", videoObjectLayerPriority=").append(videoObjectLayerPriority);
        sb.append(", aspectRatioInfo=").append(aspectRatio);
        sb.append(", parWidth=").append(parWidth);
        sb.append(", parHeight=").append(parHeight);
        sb.append(", volControlParameters=").append(volControlParameters);
        sb.append(", chromaFormat=").append(chromaFormat);
        sb.append(", lowDelay=").append(lowDelay);
        sb.append(", vbvParameters=").append(vbvParameters);
        sb.append(", videoObjectLayerShape=").append(videoObjectLayerShape);
        sb.append(", vopTimeIncrementResolution=").append(vopTimeIncrementResolution);
        sb.append(", fixedVopRate=").append(fixedVopRate);
        sb.append(", fixedVopTimeIncrement=").append(fixedVopTimeIncrement);
        sb.append(", videoObjectLayerWidth=").append(videoObjectLayerWidth);
        sb.append(", videoObjectLayerHeight=").append(videoObjectLayerHeight);
        sb.append(", interlaced=").append(interlaced);
        sb.append(", obmcDisable=").append(obmcDisable);
        sb.append(", spriteEnabled=").append(spriteEnabled);
        sb.append(", spriteWidth=").append(spriteWidth);
        sb.append(", spriteHeight=").append(spriteHeight);
        sb.append(", spriteLeftCoordinate=").append(spriteLeftCoordinate);
        sb.append(", spriteTopCoordinate=").append(spriteTopCoordinate);
        sb.append(", noOfSpriteWarpings=").append(noOfSpriteWarpings);
        sb.append(", spriteWarpingAccuracy=").append(spriteWarpingAccuracy);
        sb.append(", spriteBrightnessChange=").append(spriteBrightnessChange);
        sb.append(", lowLatencySpriteEnable=").append(lowLatencySpriteEnable);
        sb.append(", sadctDisable=").append(sadctDisable);
        sb.append(", not8Bit=").append(not8Bit);
        sb.append(", quantPrecision=").append(quantPrecision);
        sb.append(", bitsPerPixel=").append(bitsPerPixel);
        sb.append(", noGrayQuantUpdate=").append(noGrayQuantUpdate);
        sb.append(", compositionMethod=").append(compositionMethod);
        sb.append(", linearComposition=").append(linearComposition);
        sb.append(", quantType=").append(quantType);
        sb.append(", loadIntraQuantMat=").append(loadIntraQuantMat);
        sb.append(", loadNonIntraQuantMat=").append(loadNonIntraQuantMat);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Code 1 maps to CF_4_2_0 and codes 0, 2 and 3 map to RESERVED. The exception is reachable
     * only for values outside 0 to 3, which a 2-bit read cannot produce.
     */
    public static enum ChromaFormat {
        RESERVED, CF_4_2_0;

        public static VideoObjectLayer.ChromaFormat fromCode(int code) {
            switch (code) {
                case 0:
                    return RESERVED;
                case 1:
                    return CF_4_2_0;
                case 2:
                case 3:
                    return RESERVED;
            }

            throw new IllegalArgumentException("invalid chroma format " + code);
        }
    }

    public static enum VideoObjectLayerShape {
        RECTANGULAR, BINARY, BINARY_ONLY, GRAYSCALE;

        public static VideoObjectLayer.VideoObjectLayerShape fromCode(int code) {
            switch (code) {
                case 0:
                    return RECTANGULAR;
                case 1:
                    return BINARY;
                case 2:
                    return BINARY_ONLY;
                case 3:
                    return GRAYSCALE;
            }

            throw new IllegalArgumentException("invalid shape " + code);
        }
    }

    /**
     * Codes 0 to 5 have their own constants, 6 to 14 collapse to RESERVED and 15 is EXTENDED_PAR;
     * only values outside 0 to 15 throw.
     */
    public static enum AspectRatio2 {
        FORBIDDEN, SQUARE, _12_11, _10_11, _16_11, _40_33,
        RESERVED,
        EXTENDED_PAR;

        public static VideoObjectLayer.AspectRatio2 fromCode(int code) {
            switch (code) {
                case 0:
                    return FORBIDDEN;
                case 1:
                    return SQUARE;
                case 2:
                    return _12_11;
                case 3:
                    return _10_11;
                case 4:
                    return _16_11;
                case 5:
                    return _40_33;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    return RESERVED;
                case 15:
                    return EXTENDED_PAR;
            }
            throw new IllegalArgumentException("invalid aspect ratio " + code);
        }

    }
}
