/*
 * Parses the body of an H.264 sequence parameter set NAL unit into public and package-private
 * fields. NalUnit.parse reads the one-byte header through the emulation-prevention reader and then
 * calls parseBody here, which reads every syntax element in bitstream order. The scaling lists,
 * the VUI and its HRD and bitstream-restriction groups are read by nested classes whose parse
 * methods fill themselves and return this, so they can be chained. getWidth and getHeight turn the
 * macroblock counts and crop offsets into pixel sizes, so they only mean something after parse()
 * has run; before that every field holds its Java default.
 */
package de.lanteno.media.av.h264.nal;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SequenceParameterSet extends NalUnit {
    /**
     * The profile, compatibility and level bytes are kept package-private and exposed through the
     * getters further down.
     */
    int profileIdc;
    int profileCompat;
    int levelIdc;
    int chromaFormatIdc;
    public int seqParameterSetId;
    public boolean separateColourPlane;
    public int bitDepthLumaMinus8;
    public int bitDepthChromaMinus8;
    public int qpprimeYZeroTransformBypass;
    public boolean scalingMatrixPresent;
    public int log2MaxFrameNumMinus4;
    public int log2MaxPicOrderCntLsbMinus4;
    public boolean deltaPicOrderAlwaysZero;
    public int offsetForNonRefPic;
    public int offsetForTopToBottomField;
    public int maxNumRefFrames;
    public boolean gapsInFrameNumAllowed;
    public int picWidthInMbsMinus1;
    public int picHeightInMapUnitsMinus1;
    public boolean mbAdaptiveFrameField;
    public boolean direct8x8Inference;
    /**
     * Allocated only when pic_order_cnt_type is 1, so it stays null for the other types and
     * toString prints null.
     */
    public int[] offsetForRefFrame;
    /**
     * Both scaling list arrays stay null unless at least one list-present flag was set. Inside
     * them, the slots of absent lists stay null.
     */
    public ScalingList[] scalingList4x4;
    public ScalingList[] scalingList8x8;
    /**
     * Kept as the raw 0/1 bit, not a boolean, because getHeight uses it directly in arithmetic.
     */
    int frameMbsOnly;
    boolean frameCropping;
    int frameCropLeftOffset;
    int frameCropRightOffset;
    int frameCropTopOffset;
    int frameCropBottomOffset;
    /**
     * Stays null when vui_parameters_present_flag is 0.
     */
    Vui vui;

    /**
     * The super constructor checks that the low five bits of the byte at offset equal 7, and it
     * slices exactly size bytes from the buffer.
     */
    SequenceParameterSet(ByteBuffer data, int offset, int size) {
        super(7, data, offset, size);
    }

    @Override
    public String toString() {
        return "SequenceParameterSet{" +
                "profileIDC=" + profileIdc +
                ", profileCompat=" + profileCompat +
                ", levelIDC=" + levelIdc +
                ", chromaFormatIDC=" + chromaFormatIdc +
                ", seq_parameter_set_id=" + seqParameterSetId +
                ", separate_colour_plane_flag=" + separateColourPlane +
                ", bit_depth_luma_minus8=" + bitDepthLumaMinus8 +
                ", bit_depth_chroma_minus8=" + bitDepthChromaMinus8 +
                ", qpprime_y_zero_transform_bypass_flag=" + qpprimeYZeroTransformBypass +
                ", seq_scaling_matrix_present_flag=" + scalingMatrixPresent +
                ", log2_max_frame_num_minus4=" + log2MaxFrameNumMinus4 +
                ", log2_max_pic_order_cnt_lsb_minus4=" + log2MaxPicOrderCntLsbMinus4 +
                ", delta_pic_order_always_zero_flag=" + deltaPicOrderAlwaysZero +
                ", offset_for_non_ref_pic=" + offsetForNonRefPic +
                ", offset_for_top_to_bottom_field=" + offsetForTopToBottomField +
                ", max_num_ref_frames=" + maxNumRefFrames +
                ", gaps_in_frame_num_value_allowed_flag=" + gapsInFrameNumAllowed +
                ", pic_width_in_mbs_minus1=" + picWidthInMbsMinus1 +
                ", pic_height_in_map_units_minus1=" + picHeightInMapUnitsMinus1 +
                ", mb_adaptive_frame_field_flag=" + mbAdaptiveFrameField +
                ", direct_8x8_inference_flag=" + direct8x8Inference +
                ", offset_for_ref_frame=" + Arrays.toString(offsetForRefFrame) +
                ", scalingList_4x4=" + Arrays.toString(scalingList4x4) +
                ", scalingList_8x8=" + Arrays.toString(scalingList8x8) +
                ", frame_mbs_only_flag=" + frameMbsOnly +
                ", frame_cropping_flag=" + frameCropping +
                ", frame_crop_left_offset=" + frameCropLeftOffset +
                ", frame_crop_right_offset=" + frameCropRightOffset +
                ", frame_crop_top_offset=" + frameCropTopOffset +
                ", frame_crop_bottom_offset=" + frameCropBottomOffset +
                ", videoUsabilityInformation=" + vui +
                '}';
    }

    /**
     * Runs after NalUnit.parse has consumed the header byte. Each read must match the bitstream
     * order exactly, because a skipped or reordered read shifts every later field.
     */
    @Override
    protected void parseBody(BitReader in) {
        profileIdc = in.readByte();
        profileCompat = in.readByte();
        levelIdc = in.readByte();
        seqParameterSetId = in.readUnaryExpGolomb();
        // Only these profile_idc values carry chroma format, bit depth, transform bypass and
        // scaling matrix fields. For all other profiles those fields are absent and keep their
        // defaults.
        if (profileIdc == 100
                || profileIdc == 110
                || profileIdc == 122
                || profileIdc == 244
                || profileIdc == 44
                || profileIdc == 83
                || profileIdc == 86
                || profileIdc == 118
                || profileIdc == 128
                || profileIdc == 138
                ) {

            chromaFormatIdc = in.readUnaryExpGolomb();
            // separate_colour_plane_flag is present only for 4:4:4 chroma, so it stays false for
            // the other formats.
            if (chromaFormatIdc == ChromaFormat.YUV444) {
                separateColourPlane = in.readBoolean();
            }
            bitDepthLumaMinus8 = in.readUnaryExpGolomb();
            // checkState throws IllegalStateException, which stops parsing before any later field
            // is read.
            checkState(0 <= bitDepthLumaMinus8 && bitDepthLumaMinus8 <= 6, "bit_depth_luma_minus8 has to be in [0,6], but was %s", bitDepthLumaMinus8);
            bitDepthChromaMinus8 = in.readUnaryExpGolomb();
            checkState(0 <= bitDepthChromaMinus8 && bitDepthChromaMinus8 <= 6, "bit_depth_chroma_minus8 has to be in [0,6], but was %s", bitDepthChromaMinus8);
            qpprimeYZeroTransformBypass = in.readBit();
            scalingMatrixPresent = in.readBoolean();
            if (scalingMatrixPresent) {
                parseScalingLists(in);
            }
        } else {
            // Without explicit chroma data, profile 183 is treated as monochrome and every other
            // profile as 4:2:0.
            chromaFormatIdc = profileIdc == 183 ? ChromaFormat.MONOCHROME : ChromaFormat.YUV420;
        }
        if (profileIdc == 183) {
            checkState(chromaFormatIdc == ChromaFormat.MONOCHROME /* 0 means monochrome */);
        }
        log2MaxFrameNumMinus4 = in.readUnaryExpGolomb();
        // Kept local and not stored. Type 0 reads one field, type 1 reads the offset cycle, and
        // any other value reads nothing more here.
        final int picOrderCntType = in.readUnaryExpGolomb();
        if (picOrderCntType == 0) {
            log2MaxPicOrderCntLsbMinus4 = in.readUnaryExpGolomb();
        } else if (picOrderCntType == 1) {
            deltaPicOrderAlwaysZero = in.readBoolean();
            offsetForNonRefPic = in.readSignedExpGolomb();
            offsetForTopToBottomField = in.readSignedExpGolomb();
            final int num_ref_frames_in_pic_order_cnt_cycle = in.readUnaryExpGolomb();
            // The bound is checked before the array is allocated, so a corrupt count cannot
            // request a huge array.
            checkState(0 <= num_ref_frames_in_pic_order_cnt_cycle && num_ref_frames_in_pic_order_cnt_cycle <= 255, "num_ref_frames_in_pic_order_cnt_cycle has to be in [0,255], but was %s", num_ref_frames_in_pic_order_cnt_cycle);
            offsetForRefFrame = new int[num_ref_frames_in_pic_order_cnt_cycle];
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                offsetForRefFrame[i] = in.readSignedExpGolomb();
            }
        }
        maxNumRefFrames = in.readUnaryExpGolomb();
        gapsInFrameNumAllowed = in.readBoolean();
        picWidthInMbsMinus1 = in.readUnaryExpGolomb();
        picHeightInMapUnitsMinus1 = in.readUnaryExpGolomb();
        // mb_adaptive_frame_field_flag follows only when this bit is 0.
        frameMbsOnly = in.readBit();
        if (frameMbsOnly == 0) {
            mbAdaptiveFrameField = in.readBoolean();
        }
        direct8x8Inference = in.readBoolean();
        frameCropping = in.readBoolean();
        // When cropping is off, all four offsets stay 0, so getWidth and getHeight subtract
        // nothing.
        if (frameCropping) {
            frameCropLeftOffset = in.readUnaryExpGolomb();
            frameCropRightOffset = in.readUnaryExpGolomb();
            frameCropTopOffset = in.readUnaryExpGolomb();
            frameCropBottomOffset = in.readUnaryExpGolomb();
        }
        final boolean vuiParameterPresent = in.readBoolean();
        if (vuiParameterPresent) {
            vui = new Vui().parse(in);
        }

        // Requires the rbsp stop bit to be 1 and the remaining bits of the byte to be zero;
        // otherwise it throws.
        parseTrailingBits(in);
    }

    public int getProfileIdc() {
        return profileIdc;
    }

    public int getProfileCompat() {
        return profileCompat;
    }

    public int getLevelIdc() {
        return levelIdc;
    }

    public int getChromaFormatIdc() {
        return chromaFormatIdc;
    }

    public int getPicHeightInMapUnitsMinus1() {
        return picHeightInMapUnitsMinus1;
    }

    public int getPicWidthInMbsMinus1() {
        return picWidthInMbsMinus1;
    }

    public int getFrameMbsOnly() {
        return frameMbsOnly;
    }

    public int getFrameCropLeftOffset() {
        return frameCropLeftOffset;
    }

    public int getFrameCropRightOffset() {
        return frameCropRightOffset;
    }

    public int getFrameCropTopOffset() {
        return frameCropTopOffset;
    }

    public int getFrameCropBottomOffset() {
        return frameCropBottomOffset;
    }

    /**
     * Each macroblock is 16 pixels wide and each horizontal crop offset counts as 2 pixels.
     * Example: picWidthInMbsMinus1 = 119 and no crop gives 120 * 16 = 1920.
     */
    public int getWidth() {
        return (picWidthInMbsMinus1 + 1) * 16 - (frameCropLeftOffset * 2 + frameCropRightOffset * 2);
    }

    /**
     * Frames coded as fields double the map-unit height, and the vertical crop unit is 2 for
     * frame-only coding and 4 otherwise. Example: frameMbsOnly = 1, picHeightInMapUnitsMinus1 = 67
     * and bottom crop 4 give 68 * 16 - 2 * 4 = 1080. With frameMbsOnly = 0, a value of 33 and
     * bottom crop 2 give 2 * 34 * 16 - 4 * 2 = 1080.
     */
    public int getHeight() {
        int cropUnitY = 4 - frameMbsOnly * 2;
        return (2 - frameMbsOnly) * (picHeightInMapUnitsMinus1 + 1) * 16 - (cropUnitY * (frameCropTopOffset + frameCropBottomOffset));
    }

    /**
     * 4:4:4 chroma has 12 lists and the other formats have 8. Indices 0 to 5 are 4x4 lists with 16
     * values each, and the rest are 8x8 lists with 64 values, stored at i - 6. Both arrays are
     * sized numSets, so index i - 6 always fits.
     */
    private void parseScalingLists(BitReader in) {
        int numSets = chromaFormatIdc != ChromaFormat.YUV444 ? 8 : 12;
        for (int i = 0; i < numSets; i++) {
            final boolean seqScalisngListPresent = in.readBoolean();
            if (seqScalisngListPresent) {
                // Both arrays are allocated when the first list is present, so the later 8x8 store
                // cannot hit a null array.
                if (scalingList4x4 == null) {
                    scalingList4x4 = new ScalingList[numSets];
                    scalingList8x8 = new ScalingList[numSets];
                }
                if (i < 6) {
                    final ScalingList list4x4 = new ScalingList(16).parse(in);
                    scalingList4x4[i] = list4x4;
                } else {
                    final ScalingList list8x8 = new ScalingList(64).parse(in);
                    scalingList8x8[i - 6] = list8x8;
                }
            }
        }
    }

    /**
     * Holds one decoded scaling list. values has the length passed to the constructor (16 or 64).
     */
    public static class ScalingList {
        public int[] values;
        public boolean useDefault;

        public ScalingList(int numberOfValues) {
            this.values = new int[numberOfValues];
        }

        /**
         * Each entry is delta-coded from the previous one, starting at 8. After nextScale reaches
         * 0, no more deltas are read and the rest of the entries repeat lastScale. Example: with
         * lastScale 8, a delta of -10 gives (8 - 10 + 256) % 256 = 254.
         */
        public ScalingList parse(BitReader in) {
            int lastScale = 8;
            int nextScale = 8;
            for (int i = 0; i < values.length; i++) {
                if (nextScale != 0) {
                    int delta_scale = in.readSignedExpGolomb();
                    // Adding 256 before the modulo keeps the result non-negative for deltas down
                    // to -(lastScale + 256). Java's % would otherwise return a negative value for
                    // a negative sum.
                    nextScale = (lastScale + delta_scale + 256) % 256;
                    // True only when the very first delta gives 0. Example: a first delta of -8
                    // sets useDefault, stops further reads, and leaves every value at 8.
                    useDefault = i == 0 && nextScale == 0;
                }
                values[i] = (nextScale == 0 ? lastScale : nextScale);
                lastScale = values[i];
            }
            return this;
        }
    }

    /**
     * Video usability information. Each optional group is guarded by a present flag, and absent
     * groups keep their defaults: null, 0, false, or UNSPECIFIED for the aspect ratio.
     */
    public static class Vui {
        public boolean aspectRatioInfoPresent;

        /**
         * Codes 0 to 16 map to named sample aspect ratios, 17 stands for every reserved code, and
         * 255 means an explicit width and height follow.
         */
        public enum AspectRatio2 {
            UNSPECIFIED(0),
            SQUARE(1),
            _12_11(2),
            _10_11(3),
            _16_11(4),
            _40_33(5),
            _24_11(6),
            _20_11(7),
            _32_11(8),
            _80_33(9),
            _18_11(10),
            _15_11(11),
            _64_33(12),
            _160_99(13),
            _4_3(14),
            _3_2(15),
            _2_1(16),
            RESERVED(17),
            EXTENDED_SAR(255);

            private final int code;

            AspectRatio2(int code) {
                this.code = code;
            }

            /**
             * 255 returns EXTENDED_SAR directly and any other code above 17 returns RESERVED.
             * Codes 0 to 17 are found by a linear search, and a negative code matches nothing and
             * throws.
             */
            public static AspectRatio2 fromCode(int code) {
                if (code == 255) {
                    return EXTENDED_SAR;
                } else if (code > 17) {
                    return RESERVED;
                }
                for (AspectRatio2 value : AspectRatio2.values()) {
                    if (value.code == code) {
                        return value;
                    }
                }
                throw new IllegalArgumentException("unknown value for aspect ratio info" + code);
            }
        }

        public AspectRatio2 aspectRatioIdc = AspectRatio2.UNSPECIFIED;
        public int sarWidth;
        public int sarHeight;
        public boolean overscanInfoPresent;
        public boolean overscanAppropriate;
        public boolean videoSignalTypePresent;
        public VideoFormat videoFormat;

        public enum VideoFormat {
            COMPONENT,
            PAL,
            NTSC,
            SECAM,
            MAC,
            UNSPECIFIED,
            RESERVED;

            /**
             * The value comes from a 3-bit read, so it is always 0 to 7. Codes 6 and 7 both map to
             * RESERVED, and the default branch is reached only when the method is called with some
             * other value.
             */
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
                        return RESERVED;
                    case 7:
                        return RESERVED;
                    default:
                        throw new IllegalArgumentException("undefined video format, has to be in range [0,8], was " + code);
                }
            }
        }

        public boolean videoFullRange;
        public boolean colourDescriptionPresent;
        public int colourPrimaries;
        public int transferCharacteristics;
        public int matrixCoefficients;
        public boolean chromaLocInfoPresent;
        public int chromaSampleLocTypeTopField;
        public int chromaSampleLocTypeBottomField;
        public boolean timingInfoPresent;
        public int numUnitsInTick;
        public int timeScale;
        public boolean fixedFrameRate;
        public HrdParameters nalHrdParams;
        public HrdParameters vclHrdParams;
        public boolean lowDelayHrd;
        public boolean picStructPresent;
        public BitstreamRestriction bitstreamRestriction;

        @Override
        public String toString() {
            return "VideoUsabilityInformation{" +
                    "aspect_ratio_info_present_flag=" + aspectRatioInfoPresent +
                    ", aspect_ratio_idc=" + aspectRatioIdc +
                    ", sar_width=" + sarWidth +
                    ", sar_height=" + sarHeight +
                    ", overscan_info_present_flag=" + overscanInfoPresent +
                    ", overscan_appropriate_flag=" + overscanAppropriate +
                    ", video_signal_type_present_flag=" + videoSignalTypePresent +
                    ", video_format=" + videoFormat +
                    ", video_full_range_flag=" + videoFullRange +
                    ", colour_description_present_flag=" + colourDescriptionPresent +
                    ", colour_primaries=" + colourPrimaries +
                    ", transfer_characteristics=" + transferCharacteristics +
                    ", matrix_coefficients=" + matrixCoefficients +
                    ", chroma_loc_info_present_flag=" + chromaLocInfoPresent +
                    ", chroma_sample_loc_type_top_field=" + chromaSampleLocTypeTopField +
                    ", chroma_sample_loc_type_bottom_field=" + chromaSampleLocTypeBottomField +
                    ", timing_info_present_flag=" + timingInfoPresent +
                    ", num_units_in_tick=" + numUnitsInTick +
                    ", time_scale=" + timeScale +
                    ", fixed_frame_rate_flag=" + fixedFrameRate +
                    ", nalHRDParams=" + nalHrdParams +
                    ", vclHRDParams=" + vclHrdParams +
                    ", low_delay_hrd_flag=" + lowDelayHrd +
                    ", pic_struct_present_flag=" + picStructPresent +
                    ", bitstreamRestriction=" + bitstreamRestriction +
                    '}';
        }

        /**
         * Reads the VUI syntax in bitstream order. Every conditional read depends on the flag just
         * read, so moving a read out of its branch desynchronises every later field.
         */
        public Vui parse(BitReader in) {
            aspectRatioInfoPresent = in.readBoolean();
            if (aspectRatioInfoPresent) {
                int aspectRatioIdc = in.readByte();
                this.aspectRatioIdc = AspectRatio2.fromCode(aspectRatioIdc);
                // The explicit SAR is two 16-bit unsigned values and is present only for the
                // extended code. For all other codes sarWidth and sarHeight stay 0.
                if (this.aspectRatioIdc == AspectRatio2.EXTENDED_SAR) {
                    sarWidth = in.readUnsignedShort();
                    sarHeight = in.readUnsignedShort();
                }
            }
            overscanInfoPresent = in.readBoolean();
            if (overscanInfoPresent) {
                overscanAppropriate = in.readBoolean();
            }
            videoSignalTypePresent = in.readBoolean();
            if (videoSignalTypePresent) {
                int format = in.readBits(3);
                videoFormat = VideoFormat.fromCode(format);
                videoFullRange = in.readBoolean();
                colourDescriptionPresent = in.readBoolean();
                if (colourDescriptionPresent) {
                    // Colour primaries, transfer characteristics and matrix coefficients are read
                    // as one byte each, and only when the colour description flag is set.
                    colourPrimaries = in.readByte();
                    transferCharacteristics = in.readByte();
                    matrixCoefficients = in.readByte();
                }
            }
            chromaLocInfoPresent = in.readBoolean();
            if (chromaLocInfoPresent) {
                chromaSampleLocTypeTopField = in.readUnaryExpGolomb();
                chromaSampleLocTypeBottomField = in.readUnaryExpGolomb();
            }
            timingInfoPresent = in.readBoolean();
            if (timingInfoPresent) {
                // Both timing values are 32-bit fields read with readInt.
                numUnitsInTick = in.readInt();
                timeScale = in.readInt();
                fixedFrameRate = in.readBoolean();
            }
            boolean nalHrdPresent = in.readBoolean();
            if (nalHrdPresent) {
                nalHrdParams = new HrdParameters().parse(in);
            }
            boolean vclHrdPresent = in.readBoolean();
            if (vclHrdPresent) {
                vclHrdParams = new HrdParameters().parse(in);
            }
            // low_delay_hrd_flag is present only when at least one HRD parameter set was read.
            if (nalHrdPresent || vclHrdPresent) {
                lowDelayHrd = in.readBoolean();
            }
            picStructPresent = in.readBoolean();
            final boolean bitstream_restriction_flag = in.readBoolean();
            if (bitstream_restriction_flag) {
                bitstreamRestriction = new BitstreamRestriction().parse(in);
            }

            return this;
        }

        /**
         * Holds the seven bitstream restriction fields, read in fixed order by parse.
         */
        public static class BitstreamRestriction {
            public boolean motionVectorsOverPicBoundaries;
            public int maxBytesPerPicDenom;
            public int maxBitsPerMbDenom;
            public int log2MaxMvLengthHorizontal;
            public int log2MaxMvLengthVertical;
            public int numReorderFrames;
            public int maxDecFrameBuffering;

            @Override
            public String toString() {
                return "BitstreamRestriction{" +
                        "motion_vectors_over_pic_boundaries_flag=" + motionVectorsOverPicBoundaries +
                        ", max_bytes_per_pic_denom=" + maxBytesPerPicDenom +
                        ", max_bits_per_mb_denom=" + maxBitsPerMbDenom +
                        ", log2_max_mv_length_horizontal=" + log2MaxMvLengthHorizontal +
                        ", log2_max_mv_length_vertical=" + log2MaxMvLengthVertical +
                        ", num_reorder_frames=" + numReorderFrames +
                        ", max_dec_frame_buffering=" + maxDecFrameBuffering +
                        '}';
            }

            public BitstreamRestriction parse(BitReader in) {
                motionVectorsOverPicBoundaries = in.readBoolean();
                maxBytesPerPicDenom = in.readUnaryExpGolomb();
                maxBitsPerMbDenom = in.readUnaryExpGolomb();
                log2MaxMvLengthHorizontal = in.readUnaryExpGolomb();
                log2MaxMvLengthVertical = in.readUnaryExpGolomb();
                numReorderFrames = in.readUnaryExpGolomb();
                maxDecFrameBuffering = in.readUnaryExpGolomb();

                return this;
            }
        }

        /**
         * One set of hypothetical reference decoder parameters. Each per-CPB array has
         * cpbCntMinus1 + 1 entries.
         */
        private static class HrdParameters {
            public int cpbCntMinus1;
            public int bitRateScale;
            public int cpbSizeScale;
            public int[] bitRateValueMinus1;
            public int[] cpbSizeValueMinus1;
            public boolean[] cbrFlag;
            public int initialCpbRemovalDelayLengthMinus1;
            public int cpbRemovalDelayLengthMinus1;
            public int dpbOutputDelayLengthMinus1;
            public int timeOffsetLength;

            @Override
            public String toString() {
                return "HRDParams{" +
                        "cpb_cnt_minus1=" + cpbCntMinus1 +
                        ", bit_rate_scale=" + bitRateScale +
                        ", cpb_size_scale=" + cpbSizeScale +
                        ", bit_rate_value_minus1=" + Arrays.toString(bitRateValueMinus1) +
                        ", cpb_size_value_minus1=" + Arrays.toString(cpbSizeValueMinus1) +
                        ", cbr_flag=" + Arrays.toString(cbrFlag) +
                        ", initial_cpb_removal_delay_length_minus1=" + initialCpbRemovalDelayLengthMinus1 +
                        ", cpb_removal_delay_length_minus1=" + cpbRemovalDelayLengthMinus1 +
                        ", dpb_output_delay_length_minus1=" + dpbOutputDelayLengthMinus1 +
                        ", time_offset_length=" + timeOffsetLength +
                        '}';
            }

            public HrdParameters parse(BitReader in) {
                cpbCntMinus1 = in.readUnaryExpGolomb();
                // The range check comes before the arrays are allocated, so each array has between
                // 1 and 32 entries.
                checkState(0 <= cpbCntMinus1 && cpbCntMinus1 <= 31, "cpb_cnt_minus1 has to be in [0,31], but was %s", cpbCntMinus1);
                bitRateScale = in.readBits(4);
                cpbSizeScale = in.readBits(4);

                bitRateValueMinus1 = new int[cpbCntMinus1 + 1];
                cpbSizeValueMinus1 = new int[cpbCntMinus1 + 1];
                cbrFlag = new boolean[cpbCntMinus1 + 1];

                // The loop bound is inclusive, so it fills all cpbCntMinus1 + 1 entries of each
                // array in order.
                for (int i = 0; i <= cpbCntMinus1; i++) {
                    bitRateValueMinus1[i] = in.readUnaryExpGolomb();
                    cpbSizeValueMinus1[i] = in.readUnaryExpGolomb();
                    cbrFlag[i] = in.readBoolean();
                }

                // Each of these four fields is a fixed 5-bit value.
                initialCpbRemovalDelayLengthMinus1 = in.readBits(5);
                cpbRemovalDelayLengthMinus1 = in.readBits(5);
                dpbOutputDelayLengthMinus1 = in.readBits(5);
                timeOffsetLength = in.readBits(5);

                return this;
            }
        }
    }

    /**
     * int constants with the chroma_format_idc values, compared directly against the integer read
     * from the stream.
     */
    public interface ChromaFormat {
        int MONOCHROME = 0;
        int YUV420 = 1;
        int YUV422 = 2;
        int YUV444 = 3;
    }
}
