/*
 * Parses the payload of an avcC box. After checking the box size it copies the whole payload into
 * a ByteBuffer and reads profile and level from the fixed header. It then walks each sequence
 * parameter set in turn with a BitReader over a copy of that set's bytes. From each set it keeps
 * profile_idc, level_idc, chroma format, picture size in macroblocks, frame_mbs_only_flag and
 * cropping offsets in an AvcConfigEntry; every other field is read and discarded, because the
 * bit-packed syntax only reaches later fields by consuming earlier ones. The getters return parsed
 * values, so read must run first; before that they return null or zero.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AVCC extends Box2 {
    public static final FourCC TYPE = FourCC.of("avcC");
    /**
     * Holds the whole box payload without the header; after read its position is back at zero.
     */
    private ByteBuffer buffer;
    private byte profile;
    private byte level;
    /**
     * Holds one entry per sequence parameter set, in box order; it stays null until read runs.
     */
    private AvcConfigEntry[] parameterSets;

    public AVCC(final MovieFile file) {
        super(file, TYPE);
    }

    public byte getProfile() {
        return profile;
    }

    public byte getLevel() {
        return level;
    }

    public AvcConfigEntry[] getParameterSets() {
        return parameterSets;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void read(final ByteReader reader) {
        // getSize includes the header, so subtracting headerSize leaves the payload. A negative
        // value, or one above Integer.MAX_VALUE, cannot back a byte array, so the box is rejected.
        final long payloadSize = getSize() - headerSize();
        if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE) {
            throw new IllegalStateException("Invalid avcC box size: " + getSize());
        }
        buffer = ByteBuffer.allocate((int) payloadSize);
        reader.read(buffer);
        // clear resets position to zero and limit to capacity, so the buffer handed out by
        // getBuffer spans the whole payload whatever position the read left.
        buffer.clear();
        BitReader bitReader = new BitReader(buffer.array());

        bitReader.readByte(); // configuration version
        profile = bitReader.readByte();
        bitReader.readByte(); // profile compatibility
        level = bitReader.readByte();
        bitReader.readByte(); // length size
        // Only the low five bits hold the count and the upper three are reserved, so a byte of
        // 0xE1 gives one set.
        int sps_count = bitReader.readByte() & 0x1F; // Number of sps
        parameterSets = new AvcConfigEntry[sps_count];
        // The six header bytes read above occupy indexes 0 to 5, so the first two-byte length sits
        // at index 6.
        int spsOffset = 6;

        for (int k = 0; k < sps_count; k++) {
            // Each set is a big-endian 16-bit length followed by that many bytes. With length 25
            // at offset 6, the set spans bytes 8 to 32 and the next length is read at 33. The mask
            // keeps lengths above 32767 positive.
            final int spsLength = buffer.getShort(spsOffset) & 0xFFFF; // sps length
            bitReader = new BitReader(Arrays.copyOfRange(buffer.array(), spsOffset + 2, spsOffset + 2 + spsLength));
            spsOffset += 2 + spsLength;
            bitReader.readByte(); // NAL unit header

            AvcConfigEntry entry = new AvcConfigEntry();
            entry.profileIdc = bitReader.readByte(); // profile_idc from the Sequence_Parameter_Set_RBSP
            bitReader.readByte(); // constraint flags
            entry.levelIdc = bitReader.readByte(); // level_idc from the Sequence_Parameter_Set_RBSP
            bitReader.readUnsignedExpGolomb(); // seq_parameter_set_id

            // These profiles carry the extra chroma and bit-depth fields. 244 is masked because as
            // a signed byte it reads as -12, while 100, 110 and 122 all fit below 128.
            if (entry.profileIdc == 100 || entry.profileIdc == 110 || entry.profileIdc == 122 || (entry.profileIdc & 0xFF) == 244) {
                // chroma_format_idc
                entry.chromaFormatIdc = bitReader.readUnsignedExpGolomb();

                if (entry.chromaFormatIdc == 3) {
                    // residual_colour_transform_flag
                    bitReader.readBit();
                }

                // bit_depth_luma_minus8
                bitReader.readUnsignedExpGolomb();

                // bit_depth_chroma_minus8
                bitReader.readUnsignedExpGolomb();

                // qpprime_y_zero_transform_bypass_flag
                bitReader.readBit();

                // seq_scaling_matrix_present_flag
                if (bitReader.readBit() != 0) {
                    // There are six 4x4 lists plus two 8x8 lists, or six 8x8 lists for 4:4:4
                    // chroma. The i < 6 test gives the 4x4 lists 16 entries and the rest 64.
                    int remaining = entry.chromaFormatIdc != 3 ? 8 : 12;
                    for (int i = 0; i < remaining; i++) {
                        // seq_scaling_list_present_flag
                        if (bitReader.readBit() != 0) {
                            skipScalingList(bitReader, i < 6 ? 16 : 64);
                        }
                    }
                }
            } else {
                // Profiles that lack the field imply chroma_format_idc 1, which is 4:2:0 in H.264.
                entry.chromaFormatIdc = 1;
            }

            // log2_max_frame_num_minus4
            bitReader.readUnsignedExpGolomb();
            int pic_order_cnt_type = bitReader.readUnsignedExpGolomb();

            // Type 2 has no extra fields, so only types 0 and 1 read more here.
            if (pic_order_cnt_type == 0) {
                // log2_max_pic_order_cnt_lsb_minus4
                bitReader.readUnsignedExpGolomb();
            } else if (pic_order_cnt_type == 1) {
                // delta_pic_order_always_zero_flag
                bitReader.readBit();

                // offset_for_non_ref_pic
                bitReader.readSignedExpGolomb();

                // offset_for_top_to_bottom_field
                bitReader.readSignedExpGolomb();

                int num_ref_frames_in_pic_order_cnt_cycle = bitReader.readUnsignedExpGolomb();
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    // offset_for_ref_frame[ i ]
                    bitReader.readSignedExpGolomb();
                }
            }

            // max_num_ref_frames
            bitReader.readUnsignedExpGolomb();

            // gaps_in_frame_num_value_allowed_flag
            bitReader.readBit();

            // pic_width_in_mbs_minus1
            entry.picWidthInMbsMinus1 = bitReader.readUnsignedExpGolomb();

            // pic_height_in_map_units_minus1
            entry.picHeightInMapUnitsMinus1 = bitReader.readUnsignedExpGolomb();

            // frame_mbs_only_flag
            entry.frameMbsOnlyFlag = bitReader.readBit();

            // The extra flag exists only when pictures may be coded as fields.
            if (entry.frameMbsOnlyFlag == 0) {
                // mb_adaptive_frame_field_flag
                bitReader.readBit();
            }

            // direct_8x8_inference_flag
            bitReader.readBit();

            // frame_cropping_flag
            if (bitReader.readBit() != 0) {
                // frame_crop_left_offset
                entry.frameCropLeftOffset = bitReader.readUnsignedExpGolomb();

                // frame_crop_right_offset
                entry.frameCropRightOffset = bitReader.readUnsignedExpGolomb();

                // frame_crop_top_offset
                entry.frameCropTopOffset = bitReader.readUnsignedExpGolomb();

                // frame_crop_bottom_offset
                entry.frameCropBottomOffset = bitReader.readUnsignedExpGolomb();
            }

            parameterSets[k] = entry;
        }
    }

    /**
     * Consumes one scaling_list without storing it. Deltas are read only while nextScale is
     * nonzero, and adding 256 before the modulo keeps the result in 0..255. From 8, a delta of -8
     * gives 0; the rest of the list then reads nothing more and repeats lastScale.
     */
    private static void skipScalingList(final BitReader bitReader, final int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                int deltaScale = bitReader.readSignedExpGolomb();
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

}
