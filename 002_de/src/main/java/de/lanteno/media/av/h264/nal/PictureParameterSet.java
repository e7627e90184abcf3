/*
 * Parses a picture parameter set NAL unit (type 8) into its fields. parsePayload, called from
 * NalUnit.parse after the header bits, reads the syntax elements in bitstream order and checks
 * several of them against fixed ranges with checkRange. Optional parts depend on earlier values:
 * slice-group data depends on num_slice_groups_minus1 and slice_group_map_type, and the extension
 * fields depend on whether hasMoreData finds data before the trailing bits. Fields keep their Java
 * defaults until parsing runs, and toString reports them together with the base NalUnit
 * description.
 */
package de.lanteno.media.av.h264.nal;

import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PictureParameterSet extends NalUnit {
    private int ppsId;
    private int spsId;

    private boolean entropyCodingModeFlag;
    private boolean bottomFieldPicOrderFlag;
    private int numSliceGroupsMinus1;
    private int sliceGroupMapType;
    /**
     * Filled only for slice_group_map_type 0, with one entry per slice group; otherwise it stays
     * null.
     */
    private int[] runLengthMinus1;
    /**
     * topLeft and bottomRight are filled only for map type 2, as one pair per slice group.
     */
    private int[] topLeft;
    private int[] bottomRight;
    private boolean sliceGroupChangeDirectionFlag;
    private int sliceGroupChangeRateMinus1;
    private int picSizeInMapUnitsMinus1;
    /**
     * Filled only for map type 6, with one id per map unit, each len bits wide.
     */
    private int sliceGroupId[];
    private int numRefIdxL0DefaultActiveMinus1;
    private int numRefIdxL1DefaultActiveMinus1;
    private boolean weightedPredFlag;
    private int weightedBipredIdc;
    private int picInitQpMinus26;
    private int picInitQsMinus26;
    private int chromaQpIndexOffset;
    private boolean deblockingFilterControlPresentFlag;
    private boolean constrainedIntraPredFlag;
    private boolean redundantPicCntPresentFlag;
    private boolean transform8x8ModeFlag;
    private boolean picScalingMatrixPresentFlag;
    private int secondChromaQpIndexOffset;

    public PictureParameterSet(ByteBuffer buffer, int position, int size) {
        super(8, buffer, position, size);
    }

    @Override
    protected void parsePayload(BitReader reader) {
        ppsId = reader.readUe();
        // checkRange throws IllegalStateException, which aborts the parse at the first
        // out-of-range value.
        checkRange(ppsId, "pic_parameter_set_id", 0, 255);
        spsId = reader.readUe();
        checkRange(spsId, "seq_parameter_set_id", 0, 31);
        entropyCodingModeFlag = reader.readFlag();
        bottomFieldPicOrderFlag = reader.readFlag();
        numSliceGroupsMinus1 = reader.readUe();
        checkRange(numSliceGroupsMinus1, "num_slice_groups_minus1", 0, 7);
        // Slice-group map data exists only with more than one slice group; map type 1 and types
        // above 6 match no branch here and read nothing more.
        if (numSliceGroupsMinus1 > 0) {
            sliceGroupMapType = reader.readUe();
            if (sliceGroupMapType == 0) {
                // After the range check numSliceGroupsMinus1 is 1 to 7 inside this branch, so
                // these arrays hold 2 to 8 entries.
                runLengthMinus1 = new int[numSliceGroupsMinus1 + 1];
                for (int i = 0; i <= numSliceGroupsMinus1; i++) {
                    runLengthMinus1[i] = reader.readUe();
                }
            } else if (sliceGroupMapType == 2) {
                topLeft = new int[numSliceGroupsMinus1 + 1];
                bottomRight = new int[numSliceGroupsMinus1 + 1];
                for (int i = 0; i <= numSliceGroupsMinus1; i++) {
                    topLeft[i] = reader.readUe();
                    bottomRight[i] = reader.readUe();
                }
            } else if (sliceGroupMapType == 3 || sliceGroupMapType == 4 || sliceGroupMapType == 5) {
                sliceGroupChangeDirectionFlag = reader.readFlag();
                sliceGroupChangeRateMinus1 = reader.readUe();
            } else if (sliceGroupMapType == 6) {
                picSizeInMapUnitsMinus1 = reader.readUe();
                // len is ceil(log2(number of slice groups)); for example, 2 groups need 1 bit per
                // id and 3 groups (minus1 = 2) need ceil(1.585) = 2 bits.
                int len = (int) Math.ceil(Math.log(numSliceGroupsMinus1 + 1) / Math.log(2));
                // Treats reader.position() as a byte offset, as hasMoreData does; for example, 10
                // bytes left with len 2 gives 80 bits and allows picSizeInMapUnitsMinus1 up to 39.
                long remainingBits = (payload.limit() - reader.position()) * 8;
                // Keeps the sliceGroupId allocation below within what the remaining payload could
                // hold, and rejects negative values.
                Preconditions.checkState(0 <= picSizeInMapUnitsMinus1 && picSizeInMapUnitsMinus1 < remainingBits / len,
                        "pic_size_in_map_units_minus1 exceeds the available data, was %s", picSizeInMapUnitsMinus1);
                sliceGroupId = new int[picSizeInMapUnitsMinus1 + 1];
                for (int i = 0; i <= picSizeInMapUnitsMinus1; i++) {
                    sliceGroupId[i] = reader.readBits(len);
                }
            }
        }
        numRefIdxL0DefaultActiveMinus1 = reader.readUe();
        numRefIdxL1DefaultActiveMinus1 = reader.readUe();
        weightedPredFlag = reader.readFlag();
        // weighted_bipred_idc is a plain 2-bit field rather than Exp-Golomb, so it is always 0 to
        // 3.
        weightedBipredIdc = reader.readBits(2);
        // The readSe calls read signed Exp-Golomb values; of these three, only
        // chroma_qp_index_offset is range-checked.
        picInitQpMinus26 = reader.readSe();
        picInitQsMinus26 = reader.readSe();
        chromaQpIndexOffset = reader.readSe();
        checkRange(chromaQpIndexOffset, "chroma_qp_index_offset", -12, 12);
        deblockingFilterControlPresentFlag = reader.readFlag();
        constrainedIntraPredFlag = reader.readFlag();
        redundantPicCntPresentFlag = reader.readFlag();
        // transform_8x8_mode_flag and the following fields are read only when data remains before
        // the trailing bits.
        if (hasMoreData(reader)) {
            transform8x8ModeFlag = reader.readFlag();
            picScalingMatrixPresentFlag = reader.readFlag();
            // When scaling lists are present, parsing stops before second_chroma_qp_index_offset
            // and the trailing-bit check, so that field stays 0.
            if (picScalingMatrixPresentFlag) {
                // scaling lists are not parsed
                return;
            }
            secondChromaQpIndexOffset = reader.readSe();
        }
        // Expects the rbsp stop bit 1 next, throwing IllegalStateException otherwise, and then
        // skips the remaining bits.
        skipTrailingBits(reader);
    }

    /**
     * Bounds are inclusive; the message names the element and the range but not the offending
     * value.
     */
    private void checkRange(int value, String name, int from, int to) {
        Preconditions.checkState(from <= value && value <= to, "%s has to be in range [%s,%s]", name, from, to);
    }

    @Override
    public String toString() {
        return "PictureParameterSet{" +
                "pic_parameter_set_id=" + ppsId +
                ", seq_parameter_set_id=" + spsId +
                ", entropy_coding_mode_flag=" + entropyCodingModeFlag +
                ", bottom_field_pic_order_in_frame_present_flag=" + bottomFieldPicOrderFlag +
                ", num_slice_groups_minus1=" + numSliceGroupsMinus1 +
                ", slice_group_map_type=" + sliceGroupMapType +
                ", run_length_minus1=" + Arrays.toString(runLengthMinus1) +
                ", top_left=" + Arrays.toString(topLeft) +
                ", bottom_right=" + Arrays.toString(bottomRight) +
                ", slice_group_change_direction_flag=" + sliceGroupChangeDirectionFlag +
                ", slice_group_change_rate_minus1=" + sliceGroupChangeRateMinus1 +
                ", pic_size_in_map_units_minus1=" + picSizeInMapUnitsMinus1 +
                ", slice_group_id=" + Arrays.toString(sliceGroupId) +
                ", num_ref_idx_l0_default_active_minus1=" + numRefIdxL0DefaultActiveMinus1 +
                ", num_ref_idx_l1_default_active_minus1=" + numRefIdxL1DefaultActiveMinus1 +
                ", weighted_pred_flag=" + weightedPredFlag +
                ", weighted_bipred_idc=" + weightedBipredIdc +
                ", pic_init_qp_minus26=" + picInitQpMinus26 +
                ", pic_init_qs_minus26=" + picInitQsMinus26 +
                ", chroma_qp_index_offset=" + chromaQpIndexOffset +
                ", deblocking_filter_control_present_flag=" + deblockingFilterControlPresentFlag +
                ", constrained_intra_pred_flag=" + constrainedIntraPredFlag +
                ", redundant_pic_cnt_present_flag=" + redundantPicCntPresentFlag +
                ", transform_8x8_mode_flag=" + transform8x8ModeFlag +
                ", pic_scaling_matrix_present_flag=" + picScalingMatrixPresentFlag +
                ", second_chroma_qp_index_offset=" + secondChromaQpIndexOffset +
                "} " + super.toString();
    }
}
