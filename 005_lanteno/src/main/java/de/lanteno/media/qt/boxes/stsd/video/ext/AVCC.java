/*
 * Reads an avcC box by copying the whole payload into a buffer kept for later access. It then
 * parses the configuration record header and each sequence parameter set bit by bit to pick out
 * profile, level, chroma format, picture size in macroblocks and cropping offsets. Fields that are
 * not stored are still consumed, because the position of later fields depends on their values. The
 * results are exposed as SequenceParameterSet objects in the order they appear.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;

import java.nio.ByteBuffer;

public class AVCC extends ContainerBox {

    public static final BoxType TYPE = BoxType.fromString("avcC");

    private ByteBuffer buffer;

    private byte profileIndication;

    private byte levelIndication;

    private SequenceParameterSet[] sequenceParameterSets;

    public AVCC(final BoxHeader header) {
        super(header, TYPE);
    }

    public byte getProfileIndication() {
        return this.profileIndication;
    }

    public byte getLevelIndication() {
        return this.levelIndication;
    }

    public SequenceParameterSet[] getSequenceParameterSets() {
        return this.sequenceParameterSets;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    @Override
    public void read(DataReader reader) {

        // The payload is the box size minus its header. Values outside 0 to Integer.MAX_VALUE
        // cannot size a ByteBuffer, so they are rejected before allocating.
        final long payloadSize = this.getSize() - getHeaderSize();

        if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("invalid avcC box size: " + this.getSize());
        }

        this.buffer = ByteBuffer.allocate((int) payloadSize);

        reader.read(this.buffer);

        // clear resets the position to 0 and the limit to capacity, so getBuffer exposes the full
        // payload whatever state the read left it in.
        this.buffer.clear();

        ArriProperty properties = new ArriProperty(this.buffer.array());

        properties.readByte(); // version

        this.profileIndication = properties.readByte();

        properties.readByte(); // profile compatibility

        this.levelIndication = properties.readByte();

        properties.readByte(); // lengthSizeMinusOne

        // Only the low five bits hold the count, so 0xE1 gives 1 set.
        int numOfSequenceParameterSets = properties.readByte() & 0x1F;

        this.sequenceParameterSets = new SequenceParameterSet[numOfSequenceParameterSets];

        for (int idx = 0; idx < numOfSequenceParameterSets; ++idx) {

            // The length is read past; the fields below are parsed directly from the bytes that
            // follow.
            properties.readShort(); // sequenceParameterSetLength

            properties.readByte(); // NAL unit header

            SequenceParameterSet sequenceParameterSet = new SequenceParameterSet();

            sequenceParameterSet.profileIdc = properties.readByte(); // profile

            properties.readByte(); // constraint flags

            sequenceParameterSet.levelIdc = properties.readByte(); // level

            properties.readUE(); // seq_parameter_set_id

            // Only these profiles carry the chroma and bit-depth fields. 244 is masked because as
            // a signed byte it reads as -12, while 100, 110 and 122 fit below 128.
            if (sequenceParameterSet.profileIdc == 100 ||
                sequenceParameterSet.profileIdc == 110 ||
                sequenceParameterSet.profileIdc == 122 ||
                (sequenceParameterSet.profileIdc & 0xFF) == 244) {

                sequenceParameterSet.chromaFormatIdc = properties.readUE();

                if (sequenceParameterSet.chromaFormatIdc == 3) {

                    properties.readBit(); // separate_colour_plane_flag
                }

                properties.readUE(); // bit_depth_luma_minus8
                properties.readUE(); // bit_depth_chroma_minus8
                properties.readBit(); // lossless_bypass

                if (properties.readBit() != 0) {

                    // each present scaling list is skipped after its flag
                    for (int i = 0; i < ((sequenceParameterSet.chromaFormatIdc != 3) ? 8 : 12); ++i) {

                        if (properties.readBit() != 0) {
                            skipScalingList(properties, i < 6 ? 16 : 64);
                        }
                    }
                }
            } else {

                // Other profiles omit the field, so 1 is assumed, the value of
                // ChromaFormat.YUV420.
                sequenceParameterSet.chromaFormatIdc = 1;
            }

            properties.readUE(); // log2_max_frame_num_minus4

            int pic_order_cnt_type = properties.readUE();

            // Which fields follow depends on the type; any type other than 0 or 1 adds none here.
            if (pic_order_cnt_type == 0) {

                properties.readUE(); // log2_max_pic_order_cnt_lsb
            } else if (pic_order_cnt_type == 1) {

                properties.readBit(); // delta_pic_order_always_zero
                properties.readSE(); // offset_for_non_ref_pic
                properties.readSE(); // offset_for_top_to_bottom_field

                int numFramesRefInCycle = properties.readUE();

                for (int i = 0; i < numFramesRefInCycle; ++i) {

                    properties.readSE();
                }
            }

            properties.readUE(); // num_ref_frames
            properties.readBit(); // gaps_in_frame_num_allowed

            sequenceParameterSet.picWidthInMbsMinus1 = properties.readUE();
            sequenceParameterSet.picHeightInMapUnitsMinus1 = properties.readUE();

            sequenceParameterSet.frameMbsOnlyFlag = properties.readBit();

            if (sequenceParameterSet.frameMbsOnlyFlag == 0) {

                properties.readBit(); // mb_adaptive_frame_field_flag
            }

            properties.readBit(); // direct_8x8_inference_flag

            // frame_cropping_flag; when it is clear, the crop offsets are not set here.
            if (properties.readBit() != 0) {

                sequenceParameterSet.frameCropLeftOffset = properties.readUE(); // crop_left
                sequenceParameterSet.frameCropRightOffset = properties.readUE(); // crop_right
                sequenceParameterSet.frameCropTopOffset = properties.readUE(); // crop_top
                sequenceParameterSet.frameCropBottomOffset = properties.readUE(); // crop_bottom
            }

            this.sequenceParameterSets[idx] = sequenceParameterSet;
        }
    }

    /**
     * Consumes one scaling list without storing it. Each delta is added modulo 256, so lastScale 8
     * with a delta of -10 gives 254. Once nextScale reaches 0, no more deltas are read and the
     * remaining entries keep lastScale.
     */
    private static void skipScalingList(ArriProperty properties, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                nextScale = (lastScale + properties.readSE() + 256) % 256; // delta_scale
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

}
