/*
 * Builds and parses H.264 NAL units. create reads nal_unit_type from a unit's header byte and
 * returns a typed subclass, or a plain NalUnit when none fits. The subclasses override parseBody
 * to read their fields with a BitReader, most of them ending with parseTrailingBits.
 * AvcDecoderConfig reads an AVC decoder configuration record and wraps each embedded SPS and PPS
 * as a unit over the same buffer. It uses skipTo to resume after each one. NalType holds the
 * nal_unit_type values that create switches on.
 */
package de.lanteno.media.av.h264.nal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NalUnitFactory {

	public interface NalType {
		int SLICE = 1;
		int IDR_SLICE = 5;
		int SEI = 6;
		int SPS = 7;
		int PPS = 8;
		int ACCESS_UNIT_DELIMITER = 9;
		int END_OF_SEQUENCE = 10;
		int END_OF_STREAM = 11;
		int FILLER_DATA = 12;
		int PREFIX = 14;
		int SLICE_EXTENSION = 20;
		int SLICE_EXTENSION_DEPTH = 21;
	}

	public interface AvcProfile {

		public static final int PROFILE_CAVLC444 = 44;
		public static final int PROFILE_SCALABLE_BASELINE = 83;
		public static final int PROFILE_SCALABLE_HIGH = 86;
		public static final int PROFILE_MULTIVIEW_HIGH = 118;
		public static final int PROFILE_STEREO_HIGH = 128;
		public static final int PROFILE_MULTIVIEW_DEPTH_HIGH = 138;
		public static final int PROFILE_HIGH_INTRA = 183;

		public static final int PROFILE_BASELINE = 66;
		public static final int PROFILE_MAIN = 77;
		public static final int PROFILE_EXTENDED = 88;
		public static final int PROFILE_HIGH = 100;
		public static final int PROFILE_HIGH10 = 110;
		public static final int PROFILE_HIGH422 = 122;
		public static final int PROFILE_HIGH444 = 244;
	}

	/**
	 * parse is the entry point: it constructs the record and fills the public fields through
	 * parseRecord. A merely constructed instance keeps zeros and nulls.
	 */
	public static class AvcDecoderConfig {
		private final ByteBuffer buffer;
		public int configurationVersion;
		public int avcProfileIndication;
		public int avcLevelIndication;
		public SequenceParameterSet[] sequenceParameterSets;
		public int profileCompatibility;
		public int lengthSizeMinusOne;
		public PictureParameterSet[] pictureParameterSets;

		public AvcDecoderConfig(ByteBuffer buffer) {
			this.buffer = buffer;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("configurationVersion", configurationVersion).add("avcProfileIndication", avcProfileIndication).add("avcLevelIndication", avcLevelIndication)
					.add("profile_compatibility", profileCompatibility).add("lengthSizeMinusOne", lengthSizeMinusOne).add("sequenceParameterSets", Arrays.toString(this.sequenceParameterSets))
					.add("pictureParameterSets", Arrays.toString(this.pictureParameterSets)).toString();
		}

		/**
		 * Reading starts at the buffer's current position, and the SPS and PPS units are
		 * constructed over byte ranges of this same buffer.
		 */
		public static AvcDecoderConfig parse(ByteBuffer buffer) {
			return new AvcDecoderConfig(buffer).parseRecord();
		}

		private AvcDecoderConfig parseRecord() {
			ByteBuffer b = buffer;
			BitReader reader = new BitReader(b);

			// The first four bytes are taken whole, in this order: configuration version, profile,
			// profile compatibility, level.
			configurationVersion = reader.readByte();
			avcProfileIndication = reader.readByte();
			profileCompatibility = reader.readByte();
			avcLevelIndication = reader.readByte();

			// Only the low two bits hold the length size; for example, 0xFF gives 3, meaning
			// 4-byte NAL length prefixes.
			lengthSizeMinusOne = reader.readByte() & 3;

			// Only the low five bits count SPS entries; for example, 0xE1 gives 1.
			int spsCount = reader.readByte() & 0x1F;

			this.sequenceParameterSets = new SequenceParameterSet[spsCount];

			for (int i = 0; i < spsCount; i++) {
				// Each entry is a 16-bit size followed by that many NAL bytes. The unit's offset
				// is the reader position right after the size.
				int spsSize = reader.readUnsignedShort();
				int nalStart = (int) reader.getBytePosition();
				sequenceParameterSets[i] = new SequenceParameterSet(b, nalStart, spsSize);
				// The reader has not consumed the NAL bytes itself, so skipTo advances it past
				// them before the next size is read.
				skipTo(reader, nalStart + spsSize);
			}

			// Unlike the SPS count, the PPS count uses the whole byte.
			int ppsCount = reader.readByte();

			this.pictureParameterSets = new PictureParameterSet[ppsCount];

			for (int i = 0; i < ppsCount; i++) {
				int ppsSize = reader.readUnsignedShort();
				int nalStart = (int) reader.getBytePosition();
				pictureParameterSets[i] = new PictureParameterSet(b, nalStart, ppsSize);
				skipTo(reader, nalStart + ppsSize);
			}
			return this;
		}
	}

	public static class PictureParameterSet extends NalUnit {

		private int picParameterSetId;
		private int seqParameterSetId;
		private boolean entropyCodingMode;
		private boolean bottomFieldPicOrderPresent;
		private int numSliceGroupsMinus1;
		private int sliceGroupMapType;
		private int[] runLengthMinus1;
		private int[] topLeft;
		private int[] bottomRight;
		private boolean sliceGroupChangeDirection;
		private int sliceGroupChangeRateMinus1;
		private int picSizeInMapUnitsMinus1;
		private int[] sliceGroupId;
		private int numRefIdxL0DefaultActiveMinus1;
		private int numRefIdxL1DefaultActiveMinus1;
		private boolean weightedPredFlag;
		private int weightedBipredIdc;
		private int picInitQpMinus26;
		private int picInitQsMinus26;
		private int chromaQpIndexOffset;
		private boolean deblockingFilterControlPresent;
		private boolean constrainedIntraPred;
		private boolean redundantPicCntPresent;
		private boolean transform8x8Mode;
		private boolean picScalingMatrixPresent;
		private int secondChromaQpIndexOffset;

		public PictureParameterSet(ByteBuffer buffer, int offset, int length) {
			super(NalUnitFactory.NalType.PPS, buffer, offset, length);
		}

		/**
		 * Reads PPS fields in bitstream order. Each checkRange throws IllegalStateException naming
		 * the field, for example for a pic_parameter_set_id above 255 or a seq_parameter_set_id
		 * above 31.
		 */
		@Override
		protected void parseBody(BitReader reader) {
			picParameterSetId = reader.readUnaryExpGolomb();
			checkRange(picParameterSetId, "pic_parameter_set_id", 0, 255);
			seqParameterSetId = reader.readUnaryExpGolomb();
			checkRange(seqParameterSetId, "seq_parameter_set_id", 0, 31);
			entropyCodingMode = reader.readBoolean();
			bottomFieldPicOrderPresent = reader.readBoolean();
			numSliceGroupsMinus1 = reader.readUnaryExpGolomb();
			checkRange(numSliceGroupsMinus1, "num_slice_groups_minus1", 0, 7);

			// Slice group fields exist only when there is more than one group, and
			// slice_group_map_type decides which follow. Type 1 and types above 6 read nothing
			// more here.
			if (numSliceGroupsMinus1 > 0) {
				// NUM_SLICE_GROUPS
				sliceGroupMapType = reader.readUnaryExpGolomb();

				// Type 0 has one run length per slice group; num_slice_groups_minus1 = 2 reads
				// three values.
				if (sliceGroupMapType == 0) {
					this.runLengthMinus1 = new int[numSliceGroupsMinus1 + 1];
					for (int i = 0; i <= numSliceGroupsMinus1; i++) {
						runLengthMinus1[i] = reader.readUnaryExpGolomb();
					}
				} else if (sliceGroupMapType == 2) {
					// Type 2 reads a top-left and bottom-right pair per slice group, interleaved
					// in the stream.
					topLeft = new int[numSliceGroupsMinus1 + 1];
					bottomRight = new int[numSliceGroupsMinus1 + 1];
					for (int i = 0; i <= numSliceGroupsMinus1; i++) {
						topLeft[i] = reader.readUnaryExpGolomb();
						bottomRight[i] = reader.readUnaryExpGolomb();
					}
				} else if (sliceGroupMapType == 3 || sliceGroupMapType == 4 || sliceGroupMapType == 5) {
					// Types 3 to 5 carry only a direction flag and a change rate.
					sliceGroupChangeDirection = reader.readBoolean();
					sliceGroupChangeRateMinus1 = reader.readUnaryExpGolomb();
				} else if (sliceGroupMapType == 6) {
					picSizeInMapUnitsMinus1 = reader.readUnaryExpGolomb();
					// a picture never has more map units than the largest frame size (in macroblocks) of any level
					checkRange(picSizeInMapUnitsMinus1, "pic_size_in_map_units_minus1", 0, 139264 - 1);
					// Each slice_group_id uses ceil(log2(group count)) bits: 4 groups need 2 bits,
					// 5 groups need 3.
					int bits = (int) Math.ceil(Math.log(numSliceGroupsMinus1 + 1) / Math.log(2));
					// The range check above caps this array at 139264 entries.
					sliceGroupId = new int[picSizeInMapUnitsMinus1 + 1];
					for (int i = 0; i <= picSizeInMapUnitsMinus1; i++) {
						sliceGroupId[i] = reader.readBits(bits);
					}
				}
			}
			numRefIdxL0DefaultActiveMinus1 = reader.readUnaryExpGolomb();
			numRefIdxL1DefaultActiveMinus1 = reader.readUnaryExpGolomb();
			weightedPredFlag = reader.readBoolean();
			// weighted_bipred_idc is a fixed two-bit field, not Exp-Golomb.
			weightedBipredIdc = reader.readBits(2);
			picInitQpMinus26 = reader.readSignedExpGolomb();
			picInitQsMinus26 = reader.readSignedExpGolomb();
			chromaQpIndexOffset = reader.readSignedExpGolomb();
			checkRange(chromaQpIndexOffset, "chroma_qp_index_offset", -12, 12);
			deblockingFilterControlPresent = reader.readBoolean();
			constrainedIntraPred = reader.readBoolean();
			redundantPicCntPresent = reader.readBoolean();
			// The 8x8 transform flag, the scaling matrix flag and the second chroma offset are
			// read only when hasMoreData reports more payload; otherwise they stay false and 0.
			if (hasMoreData(reader)) {
				transform8x8Mode = reader.readBoolean();
				picScalingMatrixPresent = reader.readBoolean();
				if (picScalingMatrixPresent) {
					// scaling lists are not parsed, so parsing stops here
					return;
				} else {
					secondChromaQpIndexOffset = reader.readSignedExpGolomb();
				}
			}
			parseTrailingBits(reader);
		}

		/**
		 * Both bounds are inclusive.
		 */
		private void checkRange(int value, String name, int lowerBound, int upperBound) {
			Preconditions.checkState(lowerBound <= value && value <= upperBound, "%s has to be in range [%s,%s]", name, lowerBound, upperBound);
		}

		@Override
		public String toString() {
			return "PictureParameterSet{" + "pic_parameter_set_id=" + picParameterSetId + ", seq_parameter_set_id=" + seqParameterSetId + ", entropy_coding_mode_flag=" + entropyCodingMode
					+ ", bottom_field_pic_order_in_frame_present_flag=" + bottomFieldPicOrderPresent + ", num_slice_groups_minus1=" + numSliceGroupsMinus1 + ", slice_group_map_type=" + sliceGroupMapType
					+ ", run_length_minus1=" + Arrays.toString(runLengthMinus1) + ", top_left=" + Arrays.toString(topLeft) + ", bottom_right=" + Arrays.toString(bottomRight) + ", slice_group_change_direction_flag="
					+ sliceGroupChangeDirection + ", slice_group_change_rate_minus1=" + sliceGroupChangeRateMinus1 + ", pic_size_in_map_units_minus1=" + picSizeInMapUnitsMinus1 + ", slice_group_id="
					+ Arrays.toString(sliceGroupId) + ", num_ref_idx_l0_default_active_minus1=" + numRefIdxL0DefaultActiveMinus1 + ", num_ref_idx_l1_default_active_minus1=" + numRefIdxL1DefaultActiveMinus1
					+ ", weighted_pred_flag=" + weightedPredFlag + ", weighted_bipred_idc=" + weightedBipredIdc + ", pic_init_qp_minus26=" + picInitQpMinus26 + ", pic_init_qs_minus26=" + picInitQsMinus26
					+ ", chroma_qp_index_offset=" + chromaQpIndexOffset + ", deblocking_filter_control_present_flag=" + deblockingFilterControlPresent + ", constrained_intra_pred_flag="
					+ constrainedIntraPred + ", redundant_pic_cnt_present_flag=" + redundantPicCntPresent + ", transform_8x8_mode_flag=" + transform8x8Mode + ", pic_scaling_matrix_present_flag="
					+ picScalingMatrixPresent + ", second_chroma_qp_index_offset=" + secondChromaQpIndexOffset + "} " + super.toString();
		}

	}

	public static class AccessUnitDelimiterNal extends NalUnit {
		private int primaryPicType;

		public AccessUnitDelimiterNal(ByteBuffer buffer, int offset, int length) {
			super(NalUnitFactory.NalType.ACCESS_UNIT_DELIMITER, buffer, offset, length);
		}

		@Override
		protected void parseBody(BitReader reader) {
			// primary_pic_type is a three-bit field and the unit's only payload.
			primaryPicType = reader.readBits(3);
			parseTrailingBits(reader);
		}

		@Override
		public String toString() {
			return "AUD{" + "primary_pic_type=" + primaryPicType + '}' + " ";
		}
	}

	public static class EndOfSequenceNal extends NalUnit {
		public EndOfSequenceNal(ByteBuffer buffer, int offset, int length) {
			super(NalUnitFactory.NalType.END_OF_SEQUENCE, buffer, offset, length);
		}
	}

	public static class EndOfStreamNal extends NalUnit {
		public EndOfStreamNal(ByteBuffer buffer, int offset, int length) {
			super(NalUnitFactory.NalType.END_OF_STREAM, buffer, offset, length);
		}
	}

	public static class FillerDataNal extends NalUnit {
		public FillerDataNal(ByteBuffer buffer, int offset, int length) {
			super(NalUnitFactory.NalType.FILLER_DATA, buffer, offset, length);
		}

		/**
		 * Consumes every leading 0xFF filler byte, then the trailing bits. A first byte other than
		 * 0xFF goes straight to the trailing bits.
		 */
		@Override
		protected void parseBody(BitReader reader) {
			while (reader.peekMatches(0xFF, 8)) { // CHECKSTYLE:IGNORE
				reader.readByte();
			}
			parseTrailingBits(reader);
		}
	}

	public static class SeiNal extends NalUnit {

		public SeiNal(ByteBuffer buffer, int start, int lenght) {
			super(NalUnitFactory.NalType.SEI, buffer, start, lenght);
		}

		@Override
		public void parse() {
			super.parse();
		}

		/**
		 * The do-while parses at least one SEI message, then keeps going while hasMoreData reports
		 * payload before the trailing bits.
		 */
		@Override
		protected void parseBody(BitReader reader) {
			do {
				parseSeiMessage(reader);
			} while (hasMoreData(reader));
			parseTrailingBits(reader);
		}

		/**
		 * Payload type and size share one coding: each 0xFF byte adds 255, and the first other
		 * byte is added and ends the value. For example, FF FF 05 gives 255 + 255 + 5 = 515.
		 */
		private void parseSeiMessage(BitReader reader) {
			int payloadType = 0;
			int i = 0;
			while ((i = reader.readByte()) == 0xFF) { // CHECKSTYLE:IGNORE
				payloadType += 0xFF; // CHECKSTYLE:IGNORE
			}
			payloadType += i;

			int payloadSize = 0;
			while ((i = reader.readByte()) == 0xFF) { // CHECKSTYLE:IGNORE
				payloadSize += 0xFF; // CHECKSTYLE:IGNORE
			}
			payloadSize += i;
			skipPayload(reader, payloadType, payloadSize);
		}

		private void skipPayload(BitReader reader, int payloadType, int payloadSize) {
			// the payload is not parsed, only skipped
			reader.readBytes(payloadSize);
		}
	}

	public static class NonIdrSliceNal extends NalUnit {
		public NonIdrSliceNal(ByteBuffer buffer, int offset, int length) {
			super(NalUnitFactory.NalType.SLICE, buffer, offset, length);
		}
	}

	public static class IdrSliceNal extends NalUnit {
		public IdrSliceNal(ByteBuffer buffer, int offset, int length) {
			super(NalUnitFactory.NalType.IDR_SLICE, buffer, offset, length);
		}
	}

	/**
	 * offset must point at the NAL header byte, as both splitters supply it. ByteBuffer.get
	 * returns a signed byte, and the mask discards the sign: 0x67 gives 7 (SPS) and 0x65 gives 5
	 * (IDR slice).
	 */
	public static NalUnit create(ByteBuffer buffer, int offset, int length) {
		// nal_unit_type is held in the low five bits of the header byte
		int b0 = (buffer.get(offset));
		int type = b0 & 0x1f;
		switch (type) {
			case NalUnitFactory.NalType.SLICE: {
				return new NonIdrSliceNal(buffer, offset, length);
			}
			case NalUnitFactory.NalType.IDR_SLICE: {
				return new IdrSliceNal(buffer, offset, length);
			}
			case NalUnitFactory.NalType.PPS: {
				return new PictureParameterSet(buffer, offset, length);
			}
			case NalUnitFactory.NalType.SPS: {
				return new SequenceParameterSet(buffer, offset, length);
			}
			case NalUnitFactory.NalType.ACCESS_UNIT_DELIMITER: {
				return new AccessUnitDelimiterNal(buffer, offset, length);
			}
			case NalUnitFactory.NalType.END_OF_SEQUENCE: {
				return new EndOfSequenceNal(buffer, offset, length);
			}
			case NalUnitFactory.NalType.END_OF_STREAM: {
				return new EndOfStreamNal(buffer, offset, length);
			}
			case NalUnitFactory.NalType.FILLER_DATA: {
				return new FillerDataNal(buffer, offset, length);
			}
			case NalUnitFactory.NalType.SEI: {
				return new SeiNal(buffer, offset, length);
			}
			// The type is kept on the plain unit, so reserved or unspecified values can still be
			// told apart.
			default:
				// NalType.PREFIX, NalType.SLICE_EXTENSION, NalType.SLICE_EXTENSION_DEPTH, ...
				return new NalUnit(type, buffer, offset, length);
		}

	}

	/**
	 * After skipTrailingBits, reads whole bytes until the byte position reaches pos. A reader
	 * already at or past pos stays where it is.
	 */
	private static void skipTo(BitReader reader, int pos) {
		reader.skipTrailingBits();
		while (reader.getBytePosition() < pos) {
			reader.readByte();
		}
	}

}
