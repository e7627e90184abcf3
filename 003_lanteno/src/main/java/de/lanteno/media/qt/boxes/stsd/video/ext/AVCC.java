/*
 * Parses the avcC box, which holds an AVCDecoderConfigurationRecord, to pull out the profile, the
 * level and selected fields of each sequence parameter set. applyHeader copies the whole box
 * content into a ByteBuffer and wraps its backing array in BitReader. It then reads the record's
 * fixed bytes and each SPS bit by bit, most significant bit first, decoding the ue(v) and se(v)
 * fields with exp-Golomb codes. Chosen values go into SequenceParameterSet objects. Other fields
 * are read and dropped only to advance the bit position, and the raw buffer stays available
 * through getBuffer.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

import java.nio.ByteBuffer;

public class AVCC extends Box
{
    public static final BoxType TYPE = BoxType.fromString("avcC");
    /**
     * Raw box content. After applyHeader its position is 0 and its limit equals its capacity.
     */
    private ByteBuffer buffer;
    private byte profile;
    private byte level;
    /**
     * Holds one entry per counted SPS and is null until applyHeader runs.
     */
    private SequenceParameterSet[] parameterSets;

    public AVCC(IsomFile parentIsomFile)
    {
        super(parentIsomFile, TYPE);
    }

    public byte getProfile()
    {
        return profile;
    }

    public byte getLevel()
    {
        return level;
    }

    public SequenceParameterSet[] getParameterSets()
    {
        return parameterSets;
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    /**
     * Reads all content after the box header into memory at once. The size check keeps the int
     * cast for allocate exact; a negative or oversized content fails with IllegalStateException
     * before anything is read.
     */
    @Override
    public void applyHeader(BoxReader boxReader)
    {
        // avcC holds an AVCDecoderConfigurationRecord
        long contentSize = totalSize() - headerSize();
        Preconditions.checkState(contentSize >= 0 && contentSize <= Integer.MAX_VALUE,
                "invalid avcC box size: %s", totalSize());
        buffer = ByteBuffer.allocate((int) contentSize);
        boxReader.read(buffer);
        // The read advanced the position, so clear() sets it back to 0 for getBuffer callers.
        // BitReader works on array() and does not depend on the position.
        buffer.clear();//prepare for read


        // BitReader needs at least 2 bytes, so a shorter content fails here with
        // IllegalArgumentException.
        BitReader br = new BitReader(buffer.array());

        // configurationVersion
        br.readByte();

        // AVCProfileIndication
        profile = br.readByte();

        // profile_compatibility
        br.readByte();

        // AVCLevelIndication
        level = br.readByte();

        // bit(6) reserved = '111111'b
        // unsigned int(2) lengthSizeMinusOne
        br.readByte();

        // bit(3) reserved = '111'b
        // unsigned int(5) numOfSequenceParameterSets
        int numOfSequenceParameterSets = br.readByte() & 0x1F;

        // Only the low five bits of that byte carry the count; for a byte 0xE1 the mask gives 1.
        // Before each set, the 16-bit length and the one-byte NAL header are read and discarded.
        parameterSets = new SequenceParameterSet[numOfSequenceParameterSets];
        for (int spsNum = 0; spsNum < numOfSequenceParameterSets; spsNum++)
        {
            // unsigned int(16) sequenceParameterSetLength
            br.readShort();

            // NAL unit header
            br.readByte();

            // seq_parameter_set_rbsp()
                // profile_idc:  u(8)
                byte sps = br.readByte();
                // Fields are stored as the bitstream holds them. For example, widthInMbsMinus1 =
                // 119 means 120 macroblocks of 16 luma samples, which is 1920 before cropping.
                // Fields the branches below do not reach keep their initial values.
                SequenceParameterSet sequenceParameterSet = new SequenceParameterSet();
                // profile_idc comes from a signed byte, so 244 arrives as -12. That is why the
                // High 4:4:4 test masks with 0xFF, while 100, 110 and 122 are below 128 and
                // compare directly.
                sequenceParameterSet.profileIdc = sps;

                // constraint_set0_flag:  u(1)
                // constraint_set1_flag:  u(1)
                // constraint_set2_flag:  u(1)
                // constraint_set3_flag:  u(1)
                // reserved_zero_4bits:  u(4)
                br.readByte();

                // level_idc:  u(8)
                sequenceParameterSet.levelIdc = br.readByte();

                // seq_parameter_set_id:  ue(v)
                br.readUnsignedExpGolomb();

                // IF profile_idc is any of these:  100, 110, 122, 244
                if (sequenceParameterSet.profileIdc == AvcProfile.HIGH ||
                        sequenceParameterSet.profileIdc == AvcProfile.HIGH10 ||
                        sequenceParameterSet.profileIdc == AvcProfile.HIGH422 ||
                        (sequenceParameterSet.profileIdc & 0xFF) == AvcProfile.HIGH444)
                {
                    // chroma_format_idc
                    sequenceParameterSet.chromaFormatIdc = br.readUnsignedExpGolomb();

                    // IF chroma_format_idc = 3
                    if (sequenceParameterSet.chromaFormatIdc == 3)
                    {
                        // separate_colour_plane_flag:  u(1)
                        br.readBit();
                    }

                    // bit_depth_luma_minus8:  ue(v)
                    br.readUnsignedExpGolomb();

                    // bit_depth_chroma_minus8:  ue(v)
                    br.readUnsignedExpGolomb();

                    // qpprime_y_zero_transform_bypass_flag:  u(1)
                    br.readBit();

                    // seq_scaling_matrix_present_flag:  u(1)
                    int seqScalingMatrixPresent = br.readBit();
                    // There are 8 lists, or 12 when chroma_format_idc is 3. The first six are 4x4
                    // with 16 coefficients, the rest 8x8 with 64, and each present list is passed
                    // to skipScalingList only to move past its bits.
                    if (seqScalingMatrixPresent != 0)
                    {
                        // 12 lists if chroma_format_idc = 3, else 8
                        for (int i = 0; i < (sequenceParameterSet.chromaFormatIdc != 3 ? 8 : 12); i++)
                        {
                            // seq_scaling_list_present_flag:  u(1)
                            if (br.readBit() != 0)
                            {
                                // scaling_list( ScalingList, 16 or 64, ... )
                                skipScalingList(br, i < 6 ? 16 : 64);
                            }
                        }
                    }
                }
                else
                {
                    // chroma_format_idc is not present; 1 is assumed
                    sequenceParameterSet.chromaFormatIdc = 1;
                }

                // log2_max_frame_num_minus4:  ue(v)
                br.readUnsignedExpGolomb();

                // pic_order_cnt_type:  ue(v)
                int pic_order_cnt_type = br.readUnsignedExpGolomb();

                // IF pic_order_cnt_type == 0
                if (pic_order_cnt_type == 0)
                {
                    // log2_max_pic_order_cnt_lsb_minus4:  ue(v)
                    br.readUnsignedExpGolomb();
                }
                // OR IF pic_order_cnt_type == 1
                else if (pic_order_cnt_type == 1)
                {
                    // delta_pic_order_always_zero_flag:  u(1)
                    br.readBit();

                    // offset_for_non_ref_pic:  se(v)
                    br.readSignedExpGolomb();

                    // offset_for_top_to_bottom_field:  se(v)
                    br.readSignedExpGolomb();

                    // num_ref_frames_in_pic_order_cnt_cycle: ue(v)
                    int num_ref_frames_in_pic_order_cnt_cycle = br.readUnsignedExpGolomb();

                    // FOR i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++
                    for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++)
                    {
                        // offset_for_ref_frame: se(v)
                        br.readSignedExpGolomb();
                    }
                }

                /** refs */
                // num_ref_frames: ue(v)
                br.readUnsignedExpGolomb();
                // gaps_in_frame_num_value_allowed_flag: u(1)
                br.readBit();

                /** frame size */
                // pic_width_in_mbs_minus_1: ue(v)
                sequenceParameterSet.widthInMbsMinus1 = br.readUnsignedExpGolomb();
                // pic_height_in_map_units_minus_1: ue(v)
                sequenceParameterSet.heightInMapUnitsMinus1 = br.readUnsignedExpGolomb();

                // frame_mbs_only_flag: u(1)
                sequenceParameterSet.frameMbsOnly = br.readBit();
                // if( !frame_mbs_only_flag )
                if (sequenceParameterSet.frameMbsOnly == 0)
                {
                    // mb_adaptive_frame_field_flag:  u(1)
                    br.readBit();
                }
                // direct_8x8_inference_flag: u(1)
                br.readBit();

                /** crop value */
                // frame_cropping_flag: u(1)
                int frameCropping = br.readBit();
                // When the flag is 0 no offsets are read, and the crop fields keep their initial
                // values.
                if (frameCropping != 0)
                {
                    // frame_cropping_rect_left_offset: ue(v)
                    sequenceParameterSet.cropLeft = br.readUnsignedExpGolomb();
                    // frame_cropping_rect_right_offset: ue(v)
                    sequenceParameterSet.cropRight = br.readUnsignedExpGolomb();
                    // frame_cropping_rect_top_offset: ue(v)
                    sequenceParameterSet.cropTop = br.readUnsignedExpGolomb();
                    // frame_cropping_rect_bottom_offset: ue(v)
                    sequenceParameterSet.cropBottom = br.readUnsignedExpGolomb();
                }

                // Each slot is filled only after its whole set is parsed. An IllegalStateException
                // from BitReader therefore leaves this slot and all later slots null.
                parameterSets[spsNum] = sequenceParameterSet;
        }
    }

    /**
     * Consumes one scaling_list without keeping it. A delta is read only while nextScale is
     * nonzero. For example, lastScale 8 with delta -8 gives (8 - 8 + 256) % 256 = 0; after that no
     * more bits are read, and the remaining entries take lastScale.
     */
    private static void skipScalingList(BitReader br, int sizeOfScalingList)
    {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < sizeOfScalingList; j++)
        {
            if (nextScale != 0)
            {
                // delta_scale:  se(v)
                int deltaScale = br.readSignedExpGolomb();
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    /**
     * Reads most significant bit first from a byte array, keeping the current byte and one byte of
     * look-ahead. pos is the index of the next byte to load, and bitPos counts the bits already
     * taken from currentByte, from 0 to 8.
     */
    public static class BitReader
    {
        private final byte[] data;
        private int currentByte;
        private int nextByte;
        int pos;
        int bitPos;

        /**
         * Preloads data[0] as currentByte and data[1] as nextByte, which is why at least two bytes
         * are required; pos starts at 2.
         */
        public BitReader(byte[] bytes)
        {
            Preconditions.checkArgument(bytes != null && bytes.length >= 2);
            this.data = bytes;
            currentByte = data[pos++];
            nextByte = data[pos++];
        }

        /**
         * Read the next bit from the byte array.
         */
        public int readBit()
        {
            // The shift to the next byte happens only when another bit is requested, not as soon
            // as a byte is used up.
            if (bitPos == 8)
            {
                if (!nextBuffer())
                {
                    throw new IllegalStateException("no more bits available");
                }
            }
            // bitPos 0 shifts by 7 and takes bit 7; bitPos 7 shifts by 0. The & 1 drops the sign
            // extension of a negative currentByte.
            int bit = (currentByte >> (7 - bitPos++)) & 1;
            return bit;
        }

        /**
         * Returns the 16 bits as an unsigned value from 0 to 65535, while readByte narrows its 8
         * bits to a signed byte.
         */
        public int readShort()
        {
            return readBits(16);
        }

        public byte readByte()
        {
            return (byte) readBits(8);
        }

        /**
         * Read the next unsigned exponential-golomb code (ue(v)) from the byte array
         */
        public int readUnsignedExpGolomb()
        {
            // Counts the zero bits up to the first 1 bit, then adds 2^n - 1 to the next n bits.
            // For the bits 00101, n is 2 and the suffix 01 is 1, giving 3 + 1 = 4; a single 1 bit
            // gives 0.
            int leadingZeros = 0;
            while (readBit() == 0)
            {
                leadingZeros++;
            }

            int result = 0;
            if (leadingZeros > 0)
            {
                result = (int) ((long) ((1 << leadingZeros) - 1) + readBits(leadingZeros));
            }

            return result;
        }

        /**
         * Read the next signed exponential-golomb code (se(v)) from the byte array.
         *
         */
        public int readSignedExpGolomb()
        {
            // Maps the unsigned code k to 0, 1, -1, 2, -2 and so on. For k = 3, (1 + 1) * 1 = 2;
            // for k = 4, (2 + 0) * -1 = -2; k = 0 stays 0.
            int unsignedValue = readUnsignedExpGolomb();
            int value = (unsignedValue >> 1) + (unsignedValue & 1);
            value *= (((unsignedValue & 1) << 1) - 1);

            return value;
        }

        public void skipBits(int num)
        {
            readBits(num);
        }

        /**
         * Builds the value one bit at a time from the most significant bit down; each left shift
         * makes room for the next bit.
         */
        public int readBits(int num)
        {
            int value = 0;
            for (int i = 0; i < num; i++)
            {
                value <<= 1;
                value |= readBit();
            }

            return value;
        }

        /**
         * Read the next byte and advance the position.
         *
         */
        private boolean nextBuffer()
        {
            // pos can reach data.length + 1, because the last real byte becomes current while
            // nextByte is filled with 0. For a 2-byte array the first shift loads data[1] and sets
            // pos to 3. The next shift returns false because 3 > 2, so readBit throws after
            // exactly 16 bits.
            if (pos > data.length)
            {
                return false;
            }
            currentByte = nextByte;
            nextByte = pos < data.length ? data[pos] : 0;
            pos++;
            bitPos = 0;
            return true;
        }
    }

    /**
     * profile_idc values of the H.264 profiles. In applyHeader only HIGH, HIGH10, HIGH422 and
     * HIGH444 are compared.
     */
    public static interface AvcProfile
    {
        int BASELINE = 66;
        int MAIN = 77;
        int EXTENDED = 88;
        int HIGH = 100;
        int HIGH10 = 110;
        int HIGH422 = 122;
        int HIGH444 = 244;
    }
}
