/*
 * Parses an avcC box: the whole body is read into a buffer kept as payload, then walked with a
 * BitReader following the AVC decoder configuration record and the H.264 sequence parameter set
 * syntax. Only the profile, the profile compatibility and, per SPS, the profile, level, chroma
 * format, picture size in macroblocks, frame-only flag and cropping offsets are stored. Every
 * other field is read and dropped so the bit position stays in step with the stream. parse must
 * run before the getters return anything but their defaults.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.isom.AbstractBox;
import de.lanteno.media.isom.BoxContainer;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;

import java.nio.ByteBuffer;

public class AVCC extends AbstractBox {

    public static final BoxType TYPE = BoxType.of("avcC");

    private byte profile;
    private byte profileCompatibility;

    private SequenceParameterSet sequenceParameterSets[];
    private ByteBuffer payload;

    public AVCC(BoxContainer parent) {
        super(parent, TYPE);
    }

    public byte getProfile() {
        return profile;
    }

    public byte getProfileCompatibility() {
        return profileCompatibility;
    }

    public SequenceParameterSet[] getSequenceParameterSets() {
        return sequenceParameterSets;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    @Override
    public void parse(BoxReader input) {
        // The body length is the box size minus its header; a negative value or one above
        // Integer.MAX_VALUE cannot back a ByteBuffer array, so it is rejected before allocating.
        long payloadSize = getSize() - getHeaderSize();
        if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid avcC box size: " + getSize());
        }
        payload = ByteBuffer.allocate((int) payloadSize);
        input.read(payload);
        BitReader r = new BitReader(payload.array());
        // Skips the record's configuration version byte.
        r.readByte();
        
        profile = r.readByte();
        // Skips the level byte of the record; the per-SPS level is read further down.
        r.readByte();
        profileCompatibility = r.readByte();
        // Skips the byte carrying the NAL length size.
        r.readByte();
        
        // Only the low five bits count SPS entries, e.g. 0xE1 gives 1.
        int numSps = r.readByte() & 0x1f;
        this.sequenceParameterSets = new SequenceParameterSet[numSps];
        for (int i = 0; i < numSps; i++) {
            r.readShort(); // SPS length
            r.readByte(); // NAL unit header

            SequenceParameterSet sps = new SequenceParameterSet();

            sps.profileIdc = r.readByte();

            r.readByte();

            sps.levelIdc = r.readByte();

            r.readUnsignedExpGolomb();

            // readByte is signed, so profile 244 arrives as -12 and needs the 0xff mask; 100, 110
            // and 122 fit in a signed byte and compare directly.
            if (sps.profileIdc == AvcProfile.HIGH || sps.profileIdc == AvcProfile.HIGH10 ||
                    sps.profileIdc == AvcProfile.HIGH422 || (sps.profileIdc & 0xff) == AvcProfile.HIGH444) {
                sps.chromaFormatIdc = r.readUnsignedExpGolomb();

                if (sps.chromaFormatIdc == ChromaFormat.YUV444) {
                    r.readBit();
                }

                r.readUnsignedExpGolomb();
                r.readUnsignedExpGolomb();
                r.readBit();

                int seq_scaling_matrix_present = r.readBit();
                if (seq_scaling_matrix_present != 0) {
                    throw new IllegalArgumentException("parsing scaling matrix not implemented");
                }
            } else {
                // These profiles carry no chroma field; 1 is YUV420 in ChromaFormat.
                sps.chromaFormatIdc = 1;
            }

            r.readUnsignedExpGolomb();

            int picOrderCntType = r.readUnsignedExpGolomb();
            if (picOrderCntType == 0) {
                r.readUnsignedExpGolomb();
            } else if (picOrderCntType == 1) {
                r.readBit();
                r.readSignedExpGolomb();
                r.readSignedExpGolomb();

                int numRefFramesInPicOrderCntCycle = r.readUnsignedExpGolomb();
                for (int j = 0; j < numRefFramesInPicOrderCntCycle; j++) {
                    r.readSignedExpGolomb();
                }
            }

            r.readUnsignedExpGolomb();
            r.readBit();

            // Example: 119 means 120 macroblocks, which is 1920 luma samples at 16 per macroblock.
            sps.picWidthInMbsMinus1 = r.readUnsignedExpGolomb();  // in mb units

            sps.picHeightInMapUnitsMinus1 = r.readUnsignedExpGolomb();  // in mb units

            sps.frameMbsOnlyFlag = r.readBit();
            if (sps.frameMbsOnlyFlag == 0) {
                r.readBit();
            }

            r.readBit();

            // When the flag is 0 the four crop offsets are not set here.
            int frame_cropping_flag = r.readBit();
            if (frame_cropping_flag != 0) {
                sps.frameCropLeftOffset = r.readUnsignedExpGolomb();
                sps.frameCropRightOffset = r.readUnsignedExpGolomb();
                sps.frameCropTopOffset = r.readUnsignedExpGolomb();
                sps.frameCropBottomOffset = r.readUnsignedExpGolomb();
            }

            this.sequenceParameterSets[i] = sps;
        }
    }
}
