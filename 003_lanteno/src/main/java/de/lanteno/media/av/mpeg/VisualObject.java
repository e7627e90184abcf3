/*
 * Parses an MPEG unit whose start code 0xB5 (181) is checked by create. parseBody reads an
 * optional version and priority and a 4-bit object type, then a video signal block for the video
 * and still-texture types. It then steps over any user data units with start code 178. For the
 * video type, the next 32-bit word must be the start code word for 0. The colour fields start with
 * defaults that stay in place when the stream has no colour description.
 */
package de.lanteno.media.av.mpeg;

import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;
import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;

public class VisualObject implements MpegUnit {

    private final ByteBuffer buffer;

    private final int startOffset;

    private boolean isVisualObjectIdentifier;

    private int visualObjectVerid;

    private int visualObjectPriority;

    private VisualObjectType visualObjectType;

    private boolean videoSignalType;

    /**
     * Keeps UNSPECIFIED unless a video signal block is present and read.
     */
    private VideoFormat videoFormat = VideoFormat.UNSPECIFIED;

    private VideoRange videoRange = VideoRange.MPEG;

    private boolean colorDescription;

    /**
     * These three defaults remain when the colour description flag is 0 or the video signal block
     * is absent.
     */
    private ColorPrimaries primaries = ColorPrimaries.BT_470_2_BG;

    private TransferCharacteristics transferCharacteristic = TransferCharacteristics.BT_470_2_BG;

    private MatrixCoefficients matrix = MatrixCoefficients.BT_470_2_BG;

    public VisualObject(ByteBuffer buffer, int startOffset) {
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getTypeCode() {
        // 0xB5 equals the 181 that create checks.
        return 0xB5;
    }

    @Override
    public int getHeaderLength() {
        return 0;
    }

    @Override
    public MpegUnit parseBody() {
        BitReader reader = new BitReader(buffer, startOffset + 4);
        isVisualObjectIdentifier = reader.readBoolean();
        if (isVisualObjectIdentifier) {
            visualObjectVerid = reader.readBits(4);
            // A 4-bit read never exceeds 15, so in practice only 0 fails this check; the same
            // holds for the 3-bit priority below with upper bound 7.
            Preconditions.checkArgument(1 <= visualObjectVerid && 15 >= visualObjectVerid, "version number out of range");
            visualObjectPriority = reader.readBits(3);
            Preconditions.checkArgument(1 <= visualObjectPriority && 7 >= visualObjectPriority, "priority out of range");
        }
        visualObjectType = VisualObjectType.fromCode(reader.readBits(4));
        // Only VIDEO_ID and STILL_TEXTURE_ID carry the video signal block.
        if (visualObjectType == VisualObjectType.VIDEO_ID || visualObjectType == VisualObjectType.STILL_TEXTURE_ID) {
            parseVideoSignalType(reader); // there can also be user data
        }

        MpegScanner.skipToStartCode(reader); // if there is user data, it ends
                                             // right before the next start code
        while (reader.peekMatches(MpegScanner.startCodeWord(178))) {
            System.err.println("parsing user data");
            UserDataSegment.create(buffer, ((int) reader.getBytePosition()));
            reader.readInt();
            MpegScanner.skipToStartCode(reader);
        }

        // For the video type, the next four bytes must be the start code word for 0, or an
        // IllegalArgumentException is thrown. The word is printed in binary to standard error
        // before the check. The other types read nothing after the user data.
        if (visualObjectType == VisualObjectType.VIDEO_ID) {
            int startCode = reader.readInt();
            System.err.println(DebugDumps.toBinary32(startCode));
            Preconditions.checkArgument(startCode == MpegScanner.startCodeWord(0), "expected video object start code");
        }
        if (visualObjectType == VisualObjectType.STILL_TEXTURE_ID) {
        }
        if (visualObjectType == VisualObjectType.MESH_ID) {
        }
        if (visualObjectType == VisualObjectType.FACE_ID) {
        }
        return this;
    }

    /**
     * Reads a signal flag. Only when it is set does it read a 3-bit format, one range bit and a
     * colour flag; only when that colour flag is set does it read three one-byte colour codes.
     */
    private void parseVideoSignalType(BitReader reader) {
        if (videoSignalType = reader.readBoolean()) {
            // A 3-bit code maps onto codes 0 to 7, and fromCode handles all of them.
            videoFormat = VideoFormat.fromCode(reader.readBits(3));
            // A 1 bit selects JPEG (full) range and a 0 bit selects MPEG.
            videoRange = reader.readBit() == 1 ? VideoRange.JPEG : VideoRange.MPEG;
            if (colorDescription = reader.readBoolean()) {
                // Each colour code is one byte. Values above each enum's named range, up to 255,
                // map to RESERVED.
                primaries = ColorPrimaries.fromCode(reader.readByte());
                transferCharacteristic = TransferCharacteristics.fromCode(reader.readByte());
                matrix = MatrixCoefficients.fromCode(reader.readByte());
            }
        }
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VisualObject{");
        sb.append("isVisualObjectIdentifier=").append(isVisualObjectIdentifier);
        sb.append(", visualObjectVerid=").append(visualObjectVerid);
        sb.append(", visualObjectPriority=").append(visualObjectPriority);
        sb.append(", visualObjectType=").append(visualObjectType);
        sb.append(", videoSignalType=").append(videoSignalType);
        sb.append(", videoFormat=").append(videoFormat);
        sb.append(", videoRange=").append(videoRange);
        sb.append(", colorDescription=").append(colorDescription);
        sb.append(", primaries=").append(primaries);
        sb.append(", transferCharacteristic=").append(transferCharacteristic);
        sb.append(", matrix=").append(matrix);
        sb.append('}');
        return sb.toString();
    }

    public static MpegUnit create(ByteBuffer buffer, int offset) {
        // Throws through checkStartCode if the word at offset is not the start code for 181.
        // Parsing waits for parseBody.
        MpegScanner.checkStartCode(buffer, offset, 181);
        return new VisualObject(buffer, offset);
    }

    /**
     * Code 0 and codes 5 to 15 map to RESERVED, so every 4-bit value has a result.
     */
    public static enum VisualObjectType {
        RESERVED, VIDEO_ID, STILL_TEXTURE_ID, MESH_ID, FACE_ID;

        public static VisualObjectType fromCode(int code) {
            switch (code) {
                case 0:
                    return RESERVED;
                case 1:
                    return VIDEO_ID;
                case 2:
                    return STILL_TEXTURE_ID;
                case 3:
                    return MESH_ID;
                case 4:
                    return FACE_ID;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return RESERVED;
            }
            throw new IllegalArgumentException("unknown visual object type " + code);
        }
    }

    /**
     * Codes 0 to 5 are named and 6 and 7 are RESERVED; anything else throws.
     */
    public static enum VideoFormat {
        COMPONENT,
        PAL,
        NTSC,
        SECAM,
        MAC,
        UNSPECIFIED,
        RESERVED;

        public static VideoFormat fromCode(int code) {
            switch (code) {
                case 0:
                    return COMPONENT;
                case 1:
                    return PAL;
                case 2:
                    return NTSC;
                case 3:
                    return SECAM;
                case 4:
                    return MAC;
                case 5:
                    return UNSPECIFIED;
                case 6:
                case 7:
                    return RESERVED;
            }

            throw new IllegalArgumentException("undefined video format, has to be in range [0,8], was " + code);
        }
    }

    public static enum VideoRange {
        MPEG, JPEG
    }

    public static enum MatrixCoefficients {
        FORBIDDEN, BT_709, UNSPECIFIED,
        RESERVED,
        FCC,
        BT_470_2_BG,
        SMPTE_170_M,
        SMPTE_240_M;

        public static MatrixCoefficients fromCode(int code) {
            // The range test runs before the switch, so for example 200 returns RESERVED, 3
            // returns RESERVED through the switch, and 256 or a negative code throws.
            if (code >= 8 && code <= 255) {
                return RESERVED;
            }
            switch (code) {
                case 0:
                    return FORBIDDEN;
                case 1:
                    return BT_709;
                case 2:
                    return UNSPECIFIED;
                case 3:
                    return RESERVED;
                case 4:
                    return FCC;
                case 5:
                    return BT_470_2_BG;
                case 6:
                    return SMPTE_170_M;
                case 7:
                    return SMPTE_240_M;
            }
            throw new IllegalArgumentException("unknown matrix value " + code);
        }
    }

    public static enum ColorPrimaries {
        FORBIDDEN, BT_709, UNSPECIFIED, RESERVED, BT_470_2_M, BT_470_2_BG, SMPTE_170_M, SMPTE_240_M, GENERIC;

        public static ColorPrimaries fromCode(int code) {
            // As with the matrix codes, 9 to 255 return RESERVED, 8 returns GENERIC, and values
            // outside 0 to 255 throw.
            if (code >= 9 && code <= 255) {
                return RESERVED;
            }
            switch (code) {
                case 0:
                    return FORBIDDEN;
                case 1:
                    return BT_709;
                case 2:
                    return UNSPECIFIED;
                case 3:
                    return RESERVED;
                case 4:
                    return BT_470_2_M;
                case 5:
                    return BT_470_2_BG;
                case 6:
                    return SMPTE_170_M;
                case 7:
                    return SMPTE_240_M;
                case 8:
                    return GENERIC;
            }
            throw new IllegalArgumentException("unknown primaries value " + code);
        }
    }

    public static enum TransferCharacteristics {
        FORBIDDEN,
        BT_709,
        UNSPECIFIED,
        RESERVED,
        BT_470_2_M,
        BT_470_2_BG,
        SMPTE_170_M,
        SMPTE_240_M,
        LINEAR,
        LOGARITHMIC_100,
        LOGARITHMIC_316;

        public static TransferCharacteristics fromCode(int code) {
            // For example, 10 returns LOGARITHMIC_316, 11 returns RESERVED, and 256 throws.
            if (code >= 11 && code <= 255) {
                return RESERVED;
            }
            switch (code) {
                case 0:
                    return FORBIDDEN;
                case 1:
                    return BT_709;
                case 2:
                    return UNSPECIFIED;
                case 3:
                    return RESERVED;
                case 4:
                    return BT_470_2_M;
                case 5:
                    return BT_470_2_BG;
                case 6:
                    return SMPTE_170_M;
                case 7:
                    return SMPTE_240_M;
                case 8:
                    return LINEAR;
                case 9:
                    return LOGARITHMIC_100;
                case 10:
                    return LOGARITHMIC_316;
            }
            throw new IllegalArgumentException("unknown trnasfer characteristic value " + code);
        }
    }

}
