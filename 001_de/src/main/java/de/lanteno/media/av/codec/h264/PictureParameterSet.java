/*
 * Parses the body of a picture parameter set NAL unit, reading exp-Golomb and fixed-width fields
 * in stream order into private fields. Range checks on the identifiers, slice group count, map
 * size and chroma offset throw IllegalStateException. The slice group arrays exist only for the
 * map type that uses them, and toString prints every field under its syntax element name.
 */
package de.lanteno.media.av.codec.h264;

import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PictureParameterSet extends NalUnit {

    private int pictureParameterSetId;
    private int seqParameterSetId;
    private boolean entropyCodingModeFlag;
    private boolean bottomFieldPicOrderPresentFlag;
    private int numSliceGroupsMinus1;
    private int sliceGroupMapType;
    /**
     * Allocated only for slice group map type 0; null otherwise, which toString prints as null.
     */
    private int[] runLengthMinus1;
    /**
     * Both arrays exist only for map type 2, with one entry per slice group.
     */
    private int[] topLeft;
    private int[] bottomRight;
    private boolean sliceGroupChangeDirectionFlag;
    private int sliceGroupChangeRateMinus1;
    private int picSizeInMapUnitsMinus1;
    /**
     * Exists only for map type 6, with one entry per map unit.
     */
    private int[] sliceGroupId;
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



    public PictureParameterSet(ByteBuffer data, int offset, int size) {
        // The NalUnit constructor rejects data whose first byte does not carry type 8.
        super(8, data, offset, size);
    }

    @Override
    protected void parseBody(BitReader bitReader) {
        pictureParameterSetId = bitReader.readUnsignedExpGolomb();
        // Each value is checked right after it is read, so parsing stops at the first value out of
        // range.
        checkRange(pictureParameterSetId, "pic_parameter_set_id", 0, 255);
        seqParameterSetId = bitReader.readUnsignedExpGolomb();
        checkRange(seqParameterSetId, "seq_parameter_set_id", 0, 31);
        entropyCodingModeFlag = bitReader.readBoolean();
        bottomFieldPicOrderPresentFlag = bitReader.readBoolean();
        numSliceGroupsMinus1 = bitReader.readUnsignedExpGolomb();
        // At most 7, so the slice group arrays hold up to 8 entries.
        checkRange(numSliceGroupsMinus1, "num_slice_groups_minus1", 0, 7);
        // With a single slice group, neither a map type nor any map data is read.
        if (numSliceGroupsMinus1 > 0) {
            sliceGroupMapType = bitReader.readUnsignedExpGolomb();
            if (sliceGroupMapType == 0) {
                // One run length per group: num_slice_groups_minus1 = 2 gives three entries.
                runLengthMinus1 = new int[numSliceGroupsMinus1 + 1];
                for (int iGroup = 0; iGroup <= numSliceGroupsMinus1; iGroup++ ) {
                    runLengthMinus1[iGroup] = bitReader.readUnsignedExpGolomb();
                }
            } else if (sliceGroupMapType == 2) {
                topLeft = new int[numSliceGroupsMinus1 + 1];
                bottomRight = new int[numSliceGroupsMinus1 + 1];
                for (int iGroup = 0; iGroup <= numSliceGroupsMinus1; iGroup++ ) {
                    topLeft[iGroup] = bitReader.readUnsignedExpGolomb();
                    bottomRight[iGroup] = bitReader.readUnsignedExpGolomb();
                }
            } else if (sliceGroupMapType == 3 || sliceGroupMapType == 4 || sliceGroupMapType == 5) {
                // Map types 3 to 5 carry only a direction flag and a change rate; type 1 and
                // values above 6 read nothing in this block.
                sliceGroupChangeDirectionFlag = bitReader.readBoolean();
                sliceGroupChangeRateMinus1 = bitReader.readUnsignedExpGolomb();
            } else if (sliceGroupMapType == 6) {
                // Map type 6 reads its size first, then one fixed-width id per map unit.
                picSizeInMapUnitsMinus1 = bitReader.readUnsignedExpGolomb();
                // every slice_group_id entry takes at least one bit of the remaining payload
                checkRange(picSizeInMapUnitsMinus1, "pic_size_in_map_units_minus1", 0,
                        (int) Math.min(Integer.MAX_VALUE - 1, data.limit() * 8L));
                // Bits per id: num_slice_groups_minus1 = 1 gives 1 bit, 2 or 3 give 2 bits, and 5
                // gives 3 bits.
                int n = (int) Math.ceil(Math.log((double) numSliceGroupsMinus1 + 1) / Math.log(2));
                // The range check above caps the value at Integer.MAX_VALUE - 1, so the +1 cannot
                // overflow.
                sliceGroupId = new int[picSizeInMapUnitsMinus1 + 1];
                for (int i = 0; i <= picSizeInMapUnitsMinus1; i++) {
                    sliceGroupId[i] = bitReader.readBits(n); // u(v) with v = Ceil( Log2( num_slice_groups_minus1 + 1 ) )
                }
            }
        }
        // These fields are read in every case, whatever the slice group branch did.
        numRefIdxL0DefaultActiveMinus1 = bitReader.readUnsignedExpGolomb();
        numRefIdxL1DefaultActiveMinus1 = bitReader.readUnsignedExpGolomb();
        weightedPredFlag = bitReader.readBoolean();
        // Two fixed bits, so the value lies between 0 and 3.
        weightedBipredIdc = bitReader.readBits(2);
        picInitQpMinus26 = bitReader.readSignedExpGolomb();
        picInitQsMinus26 = bitReader.readSignedExpGolomb();
        chromaQpIndexOffset = bitReader.readSignedExpGolomb();
        // Only this signed value is range-checked; the two QP values above are stored as read.
        checkRange(chromaQpIndexOffset, "chroma_qp_index_offset", -12, 12);
        deblockingFilterControlPresentFlag = bitReader.readBoolean();
        constrainedIntraPredFlag = bitReader.readBoolean();
        redundantPicCntPresentFlag = bitReader.readBoolean();
        // The optional tail is read only when more payload follows. Otherwise the transform flag,
        // the scaling flag and the second offset keep their defaults of false, false and 0.
        if (hasMoreData(bitReader)) {
            transform8x8ModeFlag = bitReader.readBoolean();
            picScalingMatrixPresentFlag = bitReader.readBoolean();
            // With a scaling matrix present, the method returns before the second offset and
            // before readTrailingBits, so neither is read.
            if (picScalingMatrixPresentFlag) {
                return; // scaling lists are not parsed
            }
            secondChromaQpIndexOffset = bitReader.readSignedExpGolomb();
        }

        // The stop bit must come next, followed only by zero bits; otherwise parsing throws.
        readTrailingBits(bitReader);
    }

    private void checkRange(final int para,
            String name,
            int minValue,
            int maxValue) {
        // Bounds are inclusive: a range of [0,31] accepts both 0 and 31.
        Preconditions.checkState(minValue <= para && para <= maxValue, "%s has to be in range [%s,%s]", name, minValue, maxValue);
    }

    @Override
    public String toString() {
        // Appends the NalUnit form, with type, size and nal_ref_idc, after the closing brace.
        return "PictureParameterSet{" +
        "pic_parameter_set_id=" + pictureParameterSetId + ", " +
        "seq_parameter_set_id=" + seqParameterSetId + ", " +
        "entropy_coding_mode_flag=" + entropyCodingModeFlag + ", " +
        "bottom_field_pic_order_in_frame_present_flag=" + bottomFieldPicOrderPresentFlag + ", " +
        "num_slice_groups_minus1=" + numSliceGroupsMinus1 + ", " +
        "slice_group_map_type=" + sliceGroupMapType + ", " +
        "run_length_minus1=" + Arrays.toString(runLengthMinus1) + ", " +
        "top_left=" + Arrays.toString(topLeft) + ", " +
        "bottom_right=" + Arrays.toString(bottomRight) + ", " +
        "slice_group_change_direction_flag=" + sliceGroupChangeDirectionFlag + ", " +
        "slice_group_change_rate_minus1=" + sliceGroupChangeRateMinus1 + ", " +
        "pic_size_in_map_units_minus1=" + picSizeInMapUnitsMinus1 + ", " +
        "slice_group_id=" + Arrays.toString(sliceGroupId) + ", " +
        "num_ref_idx_l0_default_active_minus1=" + numRefIdxL0DefaultActiveMinus1 + ", " +
        "num_ref_idx_l1_default_active_minus1=" + numRefIdxL1DefaultActiveMinus1 + ", " +
        "weighted_pred_flag=" + weightedPredFlag + ", " +
        "weighted_bipred_idc=" + weightedBipredIdc + ", " +
        "pic_init_qp_minus26=" + picInitQpMinus26 + ", " +
        "pic_init_qs_minus26=" + picInitQsMinus26 + ", " +
        "chroma_qp_index_offset=" + chromaQpIndexOffset + ", " +
        "deblocking_filter_control_present_flag=" + deblockingFilterControlPresentFlag + ", " +
        "constrained_intra_pred_flag=" + constrainedIntraPredFlag + ", " +
        "redundant_pic_cnt_present_flag=" + redundantPicCntPresentFlag + ", " +
        "transform_8x8_mode_flag=" + transform8x8ModeFlag + ", " +
        "pic_scaling_matrix_present_flag=" + picScalingMatrixPresentFlag + ", " +
        "second_chroma_qp_index_offset=" + secondChromaQpIndexOffset +
        "} " + super.toString();
    }



}
