package de.lanteno.media.av.h264.nal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.bitio.BitReader;
import de.lanteno.bitio.BitReader.ByteBufferSource;

import java.nio.ByteBuffer;

public class NalUnit {
    protected final ByteBuffer data;
    private final int type;
    protected final int size;
    protected int nalRefIdc;

    protected NalUnit(int type, ByteBuffer data, int offset, int size) {
        checkNotNull(data, "no buffer data given");
        checkArgument(offset >= 0, "offset has to be greater or equal 0");
        checkArgument(size > 0, "size has to be greater 0");
        checkState(type == (data.get(offset) & 0x1f), "expected nal unit code %s, but was %s", type, data.get(offset) & 0x1f);
        this.type = type;
        /*
         * create a sliced bytebuffer to the units consisting bytes
         */
        final int savePosition = data.position();
        data.position(offset);
        this.data = data.slice();
        this.data.limit(size);
        data.position(savePosition);
        this.size = size;
    }

    /**
     * Writes {@code size} bytes = {@code data} to the given {@code ByteBuffer} {@code buff} at it's current position.
     *
     * @param buff the target buffer
     */
    public void write(ByteBuffer buff) {
        writeAt(buff, buff.position());
    }

    /**
     * Writes {@code size} bytes = {@code data} to the given {@code ByteBuffer} {@code buff} at position {@code start}.
     *
     * @param buff the target buffer
     */
    public void writeAt(ByteBuffer buff, int start) {
        buff.position(start);
        buff.put(data.duplicate());
    }

    /**
     * @return the sliced bytarray containing the raw nal unit data including optional emulation prevention bytes.
     */
    public ByteBuffer getData() {
        return data;
    }

    /**
     * @return the size of the nal unit in bytes
     */
    public int getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public void parse() {
        BitReader in = new BitReader(new EmulationPreventionReader(data, 0));
        checkState(in.readBit() == 0, "forbidden_zero_bit");
        nalRefIdc = in.readBits(2);
        checkState(in.readBits(5) == type, "wrong parsed type");
        // skip the three extension header bytes of these unit types
        if (type == 14 || type == 20 || type == 21) {
            in.readBytes(3);
        }
        parseBody(in);
        if (in.getBytePosition() < data.limit()) {
            switch (type) {
                case 1: //SLICE
                case 5: //IDR SLICE
                    // slice_data is not parsed here
                    return;
                default:
                    final int dataOffset = (int) Math.max(0, in.getBytePosition() - 4);
                    final int length = (data.limit() - dataOffset);
            }
        }
    }

    protected void parseTrailingBits(BitReader in) {
        checkState(1 == in.readBit());
        in.verifyZeroPadding();
    }

    protected void parseBody(BitReader in) {
    }

    protected boolean hasMoreData(BitReader in) {
        // skip trailing zeros from the end
        int truncatedLimit = data.limit();
        while (data.get(--truncatedLimit) == 0) {}
        return truncatedLimit > in.getBytePosition() || (truncatedLimit == in.getBytePosition() && (data.get(truncatedLimit) & 0xff) != 0x80);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", size=" + size + ", nal_ref_idc=" + nalRefIdc + '}';
    }

    public static class EmulationPreventionReader extends ByteBufferSource {
        private int[] window = new int[3];

        public EmulationPreventionReader(ByteBuffer buff, int startPos) {
            super(buff, startPos);
            window[0] = super.readByte();
            window[1] = super.readByte();
            window[2] = super.readByte();

            skipEmulationByte();
        }

        @Override
        public int readByte() {
            int nextByte = window[0];

            window[0] = window[1];
            window[1] = window[2];
            window[2] = super.readByte();

            skipEmulationByte();

            return nextByte;
        }

        private void skipEmulationByte() {
            if (window[0] == 0 && window[1] == 0 && window[2] == 0x03) {
                window[2] = super.readByte();
            }
        }

        /**
         * The current absolute position in the underlying byte buffer minus the number of skipped emulation prevention bytes.
         *
         * @return the position
         */
        @Override
        public long position() {
            return super.position() - emulationOffset();
        }

        private long emulationOffset() {
            if (window[2] == -1 /*eof*/ ) {
                if (window[1] == -1) {
                    if (window[0] == -1) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            } else {
                return 3;
            }
        }

    }
}
