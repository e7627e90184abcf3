/*
 * Parses a sequence parameter set NAL unit (type 7) and derives the cropped picture size from it.
 * parsePayload reads the fields in bitstream order after the NAL header, and earlier values decide
 * which optional groups appear: profile_idc selects the chroma, bit-depth and scaling-matrix
 * block, pic_order_cnt_type selects the picture-order fields, and flags gate the field-coding,
 * cropping and VUI parts. Scaling lists are parsed into ScalingList objects and the VUI into
 * VuiParameters. The getters and the cropped-size methods read fields that keep their defaults
 * until the parse has run.
 */
package de.lanteno.media.av.h264.nal;

import com.google.common.base.Preconditions;

import de.lanteno.io.bits.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SequenceParameterSet extends NalUnit {

    /**
     * The first three payload bytes are read whole, as unsigned values from readByte.
     */
    int profileIdc;
    int profileCompatibility;
    int levelIdc;
    /**
     * When the profile does not carry chroma_format_idc, this is set to 1, or to 0 for HIGH_183.
     */
    int chromaFormatIdc;
    public int seqParameterSetId;
    public boolean separateColourPlaneFlag;
    public int bitDepthLumaMinus8;
    public int bitDepthChromaMinus8;
    /**
     * Kept as the raw bit (0 or 1) rather than a boolean.
     */
    public int qpprimeYZeroTransformBypassFlag; // 1 bit
    public boolean seqScalingMatrixPresentFlag; // 1 bit

    public int log2MaxFrameNumMinus4;
    public int log2MaxPocLsbMinus4;
    public boolean deltaPicOrderAlwaysZeroFlag;

    public int offsetForNonRefPic;
    public int offsetForTopToBottomField;
    public int maxNumRefFrames;
    public boolean gapsInFrameNumAllowedFlag;
    /**
     * Zero-based sizes; the height counts map units, which getCroppedHeight doubles when
     * frame_mbs_only_flag is 0.
     */
    public int picWidthInMbsMinus1; // in macroblocks
    public int picHeightInMapUnitsMinus1; // in macroblocks
    public boolean mbAdaptiveFrameFieldFlag;
    public boolean direct8x8InferenceFlag;
    /**
     * Allocated only when pic_order_cnt_type is 1, with num_ref_frames_in_pic_order_cnt_cycle
     * entries; otherwise it stays null.
     */
    public int[] offsetForRefFrame;

    /**
     * Both arrays stay null unless at least one scaling list is flagged present, and slots for
     * absent lists stay null.
     */
    public ScalingList[] scalingList4x4;
    public ScalingList[] scalingList8x8;

    /**
     * Kept as the raw bit because getCroppedHeight uses it in arithmetic.
     */
    int frameMbsOnlyFlag;
    boolean frameCroppingFlag;
    int frameCropLeftOffset;
    int frameCropRightOffset;
    int frameCropTopOffset;
    int frameCropBottomOffset;

    /**
     * Null unless vui_parameters_present_flag is set.
     */
    VuiParameters videoUsabilityInformation;

    /**
     * Package-private; NalUnitFactory and AvcConfigRecord create instances from within this
     * package.
     */
    SequenceParameterSet(ByteBuffer buffer, int position, int size) {
        super(7, buffer, position, size);
    }


    @Override
    public String toString() {
        return "SequenceParameterSet{" +
                "profileIDC=" + profileIdc +
                ", profileCompat=" + profileCompatibility +
                ", levelIDC=" + levelIdc +
                ", chromaFormatIDC=" + chromaFormatIdc +
                ", seq_parameter_set_id=" + seqParameterSetId +
                ", separate_colour_plane_flag=" + separateColourPlaneFlag +
                ", bit_depth_luma_minus8=" + bitDepthLumaMinus8 +
                ", bit_depth_chroma_minus8=" + bitDepthChromaMinus8 +
                ", qpprime_y_zero_transform_bypass_flag=" + qpprimeYZeroTransformBypassFlag +
                ", seq_scaling_matrix_present_flag=" + seqScalingMatrixPresentFlag +
                ", log2_max_frame_num_minus4=" + log2MaxFrameNumMinus4 +
                ", log2_max_pic_order_cnt_lsb_minus4=" + log2MaxPocLsbMinus4 +
                ", delta_pic_order_always_zero_flag=" + deltaPicOrderAlwaysZeroFlag +
                ", offset_for_non_ref_pic=" + offsetForNonRefPic +
                ", offset_for_top_to_bottom_field=" + offsetForTopToBottomField +
                ", max_num_ref_frames=" + maxNumRefFrames +
                ", gaps_in_frame_num_value_allowed_flag=" + gapsInFrameNumAllowedFlag +
                ", pic_width_in_mbs_minus1=" + picWidthInMbsMinus1 +
                ", pic_height_in_map_units_minus1=" + picHeightInMapUnitsMinus1 +
                ", mb_adaptive_frame_field_flag=" + mbAdaptiveFrameFieldFlag +
                ", direct_8x8_inference_flag=" + direct8x8InferenceFlag +
                ", offset_for_ref_frame=" + Arrays.toString(offsetForRefFrame) +
                ", scalingList_4x4=" + Arrays.toString(scalingList4x4) +
                ", scalingList_8x8=" + Arrays.toString(scalingList8x8) +
                ", frame_mbs_only_flag=" + frameMbsOnlyFlag +
                ", frame_cropping_flag=" + frameCroppingFlag +
                ", frame_crop_left_offset=" + frameCropLeftOffset +
                ", frame_crop_right_offset=" + frameCropRightOffset +
                ", frame_crop_top_offset=" + frameCropTopOffset +
                ", frame_crop_bottom_offset=" + frameCropBottomOffset +
                ", videoUsabilityInformation=" + videoUsabilityInformation +
                '}';
    }


    @Override
    protected void parsePayload(BitReader reader) {
        profileIdc = reader.readByte();
        profileCompatibility = reader.readByte();
        levelIdc = reader.readByte();
        seqParameterSetId = reader.readUe();
        // These profiles carry explicit chroma format, bit depths, transform bypass and
        // scaling-matrix fields; every other profile takes the else branch and gets an inferred
        // chroma format.
        if (profileIdc == ProfileIdc.HIGH || profileIdc == ProfileIdc.HIGH_10 || profileIdc == ProfileIdc.HIGH_422 || profileIdc == ProfileIdc.HIGH_444_PREDICTIVE
                || profileIdc == ProfileIdc.CAVLC444 || profileIdc == ProfileIdc.SCALABLE_BASELINE || profileIdc == ProfileIdc.SCALABLE_HIGH
                || profileIdc == ProfileIdc.MULTIVIEW_HIGH || profileIdc == ProfileIdc.STEREO_HIGH || profileIdc == ProfileIdc.MULTIVIEW_DEPTH_HIGH) {
            chromaFormatIdc = reader.readUe();
            // separate_colour_plane_flag is present only when chroma_format_idc is 3.
            if (chromaFormatIdc == 3) {
                separateColourPlaneFlag = reader.readFlag();
            }
            bitDepthLumaMinus8 = reader.readUe();
            // A bit-depth delta outside 0 to 6 throws IllegalStateException, which stops the
            // parse.
            Preconditions.checkState(0 <= bitDepthLumaMinus8 && bitDepthLumaMinus8 <= 6, "bit_depth_luma_minus8 has to be in [0,6], but was %s", bitDepthLumaMinus8);
            bitDepthChromaMinus8 = reader.readUe();
            Preconditions.checkState(0 <= bitDepthChromaMinus8 && bitDepthChromaMinus8 <= 6, "bit_depth_chroma_minus8 has to be in [0,6], but was %s", bitDepthChromaMinus8);
            qpprimeYZeroTransformBypassFlag = reader.readBit();
            seqScalingMatrixPresentFlag = reader.readFlag();
            if (seqScalingMatrixPresentFlag) {
                parseScalingLists(reader);
            }
        } else {
            // The inferred value is 0 for HIGH_183 and 1 for every other profile reaching this
            // branch.
            chromaFormatIdc = profileIdc == ProfileIdc.HIGH_183 ? 0 : 1;
        }
        // This check always holds here, since HIGH_183 is not in the list above and so always
        // takes the else branch that sets 0.
        if (profileIdc == ProfileIdc.HIGH_183) {
            Preconditions.checkState(chromaFormatIdc == 0);
        }
        log2MaxFrameNumMinus4 = reader.readUe();
        // pic_order_cnt_type is not stored; it only selects which fields follow.
        int pictureOrderCountType = reader.readUe();
        if (pictureOrderCountType == 0) {
            log2MaxPocLsbMinus4 = reader.readUe();
        } else if (pictureOrderCountType == 1) {
            deltaPicOrderAlwaysZeroFlag = reader.readFlag();
            offsetForNonRefPic = reader.readSe();
            offsetForTopToBottomField = reader.readSe();
            int numRefFramesInPicOrderCntCycle = reader.readUe();
            // Limits the offsetForRefFrame allocation to at most 255 entries.
            Preconditions.checkState(0 <= numRefFramesInPicOrderCntCycle && numRefFramesInPicOrderCntCycle <= 255, "num_ref_frames_in_pic_order_cnt_cycle has to be in [0,255], but was %s", numRefFramesInPicOrderCntCycle);
            offsetForRefFrame = new int[numRefFramesInPicOrderCntCycle];
            for (int i = 0; i < numRefFramesInPicOrderCntCycle; i++) {
                offsetForRefFrame[i] = reader.readSe();
            }
        } else {
            //    pic_order_cnt_type == 2: No more syntax elements are present in the sequence parameter
            //set RBSP.
        }
        maxNumRefFrames = reader.readUe();
        gapsInFrameNumAllowedFlag = reader.readFlag();
        picWidthInMbsMinus1 = reader.readUe();
        picHeightInMapUnitsMinus1 = reader.readUe();
        frameMbsOnlyFlag = reader.readBit();
        // mb_adaptive_frame_field_flag is present only when frame_mbs_only_flag is 0.
        if (frameMbsOnlyFlag == 0) {
            mbAdaptiveFrameFieldFlag = reader.readFlag();
        }
        direct8x8InferenceFlag = reader.readFlag();
        frameCroppingFlag = reader.readFlag();
        if (frameCroppingFlag) {
            frameCropLeftOffset = reader.readUe();
            frameCropRightOffset = reader.readUe();
            frameCropTopOffset = reader.readUe();
            frameCropBottomOffset = reader.readUe();
        }
        boolean vuiParametersPresentFlag = reader.readFlag();
        if (vuiParametersPresentFlag) {
            // VUI parameters are read from the same reader, so they must be fully consumed before
            // the trailing-bit check below.
            videoUsabilityInformation = new VuiParameters().parse(reader);
        }
        // Throws IllegalStateException unless the next bit is the stop bit 1.
        skipTrailingBits(reader);
    }


    public int getProfileIdc() {
        return profileIdc;
    }

    public int getProfileCompatibility() {
        return profileCompatibility;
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

    public int getFrameMbsOnlyFlag() {
        return frameMbsOnlyFlag;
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
     * Width is 16 pixels per macroblock minus twice each horizontal crop offset; for example,
     * minus1 = 119 with right offset 4 gives 1920 - 8 = 1912. The crop unit is fixed at 2 here.
     */
    public int getCroppedWidth() {
        int sub_width_c = 2;
        return ((picWidthInMbsMinus1 + 1) * 16) - sub_width_c * frameCropLeftOffset - sub_width_c * frameCropRightOffset;
    }

    /**
     * Map units are doubled when frame_mbs_only_flag is 0, and the vertical crop unit is 2 for
     * frame-only streams or 4 otherwise; for example, minus1 = 67 with flag 1 and bottom offset 4
     * gives 1088 - 8 = 1080.
     */
    public int getCroppedHeight() {
        int sub_height_c = 4 - frameMbsOnlyFlag * 2;
        return (2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16 - (sub_height_c * (frameCropTopOffset +
                frameCropBottomOffset));
    }

    private void parseScalingLists(final BitReader reader) {
        // Lists 0 to 5 are 4x4 with 16 coefficients and the rest are 8x8 with 64;
        // chroma_format_idc 3 adds four more 8x8 lists, for 12 in total.
        final int count = (chromaFormatIdc != 3) ? 8: 12;
        for (int i = 0; i < count; i++) {
            boolean seqScalingListPresentFlag = reader.readFlag(); // only if matrix is present
            if (seqScalingListPresentFlag) {
                // Both arrays are allocated at the first present list and sized count.
                if (scalingList4x4 == null) {
                    scalingList4x4 = new ScalingList[count];
                    scalingList8x8 = new ScalingList[count];
                }
                final ScalingList list;
                // 8x8 lists are stored at index i - 6; for example, list 7 goes to
                // scalingList8x8[1].
                if (i < 6) {
                    list = new ScalingList(16).parse(reader);
                    scalingList4x4[i] = list;
                } else {
                    list = new ScalingList(64).parse(reader);
                    scalingList8x8[i - 6] = list;
                }
            }
        }
    }
}
