/*
 * Base NAL unit. The constructor checks the header type and keeps a slice of exactly size bytes
 * from offset, leaving the source buffer's position as it was. parse reads the header, skips
 * extension bytes for some types, and hands the reader to parseBody, which subclasses override.
 * writeTo and writeAt copy the whole unit into another buffer.
 */
package de.lanteno.media.av.codec.h264;

import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class NalUnit {

    protected final ByteBuffer data;

    private final int nalType;

    protected final int size;

    protected int nalRefIdc;

    protected NalUnit(int nalType, ByteBuffer data, int offset, int size) {
        Preconditions.checkNotNull(data, "no buffer data given");
        Preconditions.checkArgument(offset >= 0, "offset has to be greater or equal 0");
        Preconditions.checkArgument(size > 0, "size has to be greater 0");
        // The type is the low five bits of the first byte: 0x67 gives 7. A mismatch throws
        // IllegalStateException.
        Preconditions.checkState(nalType == (data.get(offset) & 0x1F), "expected nal unit code %s, but was %s", nalType, data.get(offset) & 0x1F);
        this.nalType = nalType;
        // The position is moved so the slice starts at offset, then restored; limit(size) throws
        // if size exceeds the bytes left from offset.
        int limitBackup = data.position();
        data.position(offset);
        this.data = data.slice();
        this.data.limit(size);
        data.position(limitBackup);
        this.size = size;
    }

    public void writeTo(ByteBuffer buffer) {
        writeAt(buffer, buffer.position());
    }

    public void writeAt(ByteBuffer buffer, int offset) {
        // The target's position ends at offset + size; too little room throws
        // BufferOverflowException.
        buffer.position(offset);
        // A duplicate is written, so the position of data stays put and every write sends the
        // whole unit.
        buffer.put(data.duplicate());
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public int getNalType() {
        return nalType;
    }

    public void parse() {
        BitReader bitReader = new BitReader(new RbspStream(data, 0));
        Preconditions.checkState(bitReader.readBit() == 0, "forbidden_zero_bit");
        // nal_ref_idc is only set here, so it reads 0 before parse runs.
        nalRefIdc = bitReader.readBits(2);
        Preconditions.checkState(bitReader.readBits(5) == nalType, "wrong parsed type");

        // For these types three more header bytes follow and are skipped before the body.
        if (nalType == 14 || nalType == 20 || nalType == 21) {
            bitReader.readBytes(3);
        }

        parseBody(bitReader);
        long pos = bitReader.bitPosition();
        if (pos < data.limit()) {
            switch(nalType) {
                case 1:
                case 5:
                    break;
                default:
                    int offset = (int) Math.max(0, pos - 4);
                    int length = data.limit() - offset;
            }
        }

    }

    /**
     * Expects a 1 stop bit followed by zero padding, and throws otherwise.
     */
    protected void readTrailingBits(BitReader bitReader) {
        Preconditions.checkState(1 == bitReader.readBit());
        bitReader.checkTrailingZeros();
    }

    protected void parseBody(BitReader bitReader) {
        // implement in sub classes
    }

    protected boolean hasMoreData(BitReader bitReader) {
        int i = data.limit();
        while (data.get(--i) == 0);
        return i > bitReader.bitPosition() || i == bitReader.bitPosition() && (data.get(i) & 0xFF) != 0x80;
    }



    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{type=" + nalType + ", size=" + size + ", nal_ref_idc=" + nalRefIdc + "}";
    }

}
