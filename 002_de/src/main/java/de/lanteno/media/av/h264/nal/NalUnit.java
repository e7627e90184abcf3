package de.lanteno.media.av.h264.nal;

import com.google.common.base.Preconditions;

import de.lanteno.io.bits.BitReader;

import java.nio.ByteBuffer;

public class NalUnit {

    protected final ByteBuffer payload;
    private final int type;
    protected final int size;
    protected int nalRefIdc;

    protected NalUnit(int type, ByteBuffer buffer, int position, int size) {
        Preconditions.checkNotNull(buffer, "no buffer data given");
        Preconditions.checkArgument(position >= 0, "offset has to be greater or equal 0");
        Preconditions.checkArgument(size > 0, "size has to be greater 0");
        Preconditions.checkState(type == (buffer.get(position) & 0x01F), "expected nal unit code %s, but was %s", type, buffer.get(position) & 0x01F);

        this.type = type;
        int origPosition = buffer.position();
        buffer.position(position);
        payload = buffer.slice();
        payload.limit(size);
        buffer.position(origPosition);
        this.size = size;
    }

    public void write(ByteBuffer target) {
        writeAt(target, target.position());
    }

    public void writeAt(ByteBuffer target, int position) {
        target.position(position);
        target.put(payload.duplicate());
    }

    public ByteBuffer getPayload() {
        return this.payload;
    }

    public int getSize() {
        return this.size;
    }

    public int getType() {
        return type;
    }

    public void parse() {
        BitReader reader = new BitReader(new EmulationPreventionReader(payload, 0));
        Preconditions.checkState(reader.readBit() == 0, "forbidden_zero_bit");
        nalRefIdc = reader.readBits(2);
        Preconditions.checkState(reader.readBits(5) == type, "wrong parsed type");
        if (type == 14 // Type 14: Prefix NAL unit in scalable extension
                || type == 20 // Type 20: Slice layer without partitioning RBSP (scalable or multi-view extension
                || type == 21 // Slice extension for a depth view component or a 3D-AVC texture view component
                ) {
            reader.skipBits(3);
        }
        parsePayload(reader);
        if (reader.position() < payload.limit()) {
            switch(type) {
                case 1:
                case 5:
                    // slice data is not parsed
                    break;
                default:
                    int from = (int) Math.max(0, reader.position() - 4);
                    int to = payload.limit() - from;
            }
        }
    }

    protected void skipTrailingBits(final BitReader reader) {
        Preconditions.checkState(1 == reader.readBit());
        reader.skipRemainingBits();
    }

    /**
     * Override this method to parse the payload. The NAL unit header has already been read from the
     * given reader.
     *
     * @param bitReader the bit reader
     */
    protected void parsePayload(final BitReader bitReader) {
        // let child nodes override that
    }

    protected boolean hasMoreData(BitReader reader) {
        /**
         * 7.2 Specification of syntax functions and descriptors
         * more_rbsp_data( ) is equal to TRUE if there is more data in an RBSP before rbsp_trailing_bits( ), and is equal to FALSE otherwise.
         */

        int end = payload.limit();

        // find the last non-zero byte for trailing bits. according to the docs there has to be at least a "one". so this search would always find something
        while (payload.get(--end) == 0) { }

        if (end > reader.position())
            return true;
        else if (end == reader.position() && (payload.get(end) & 0xFF) != 0x80)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "type=" + type +
                ", size=" + size +
                ", nal_ref_idc=" + nalRefIdc +
                '}';
    }

}
