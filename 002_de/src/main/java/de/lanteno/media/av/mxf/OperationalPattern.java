/*
 * Reads a 16-byte operational pattern label and derives a short name from two of its bytes.
 * toString shows that name, or the raw bytes in hex when no name was found.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.bits.BitReader;

public class OperationalPattern {
    String name;
    byte[] bytes;

    public OperationalPattern() {
    }

    public static OperationalPattern read(final BitReader reader) {

        // A fixed 16-byte array is filled, whatever the label holds.
        final byte[] data = new byte[16];
        reader.readBytesInto(data);

        final String name = nameOf(data);

        final OperationalPattern op = new OperationalPattern();
        op.bytes = data;
        op.name = name;

        return op;
    }

    /**
     * Byte 12 selects the number and byte 13 the letter, so bytes 0x02 and 0x03 give Op2c. Byte 12
     * equal to 0x10 gives OpAtom whatever byte 13 is, and every other combination returns null.
     */
    private static String nameOf(final byte[] data) {
        if (data[12] == 0x01 && data[13] == 0x01) {
            return "Op1a";
        } else if (data[12] == 0x01 && data[13] == 0x02) {
            return "Op1b";
        } else if (data[12] == 0x01 && data[13] == 0x03) {
            return "Op1c";

        } else if (data[12] == 0x02 && data[13] == 0x01) {
            return "Op2a";
        } else if (data[12] == 0x02 && data[13] == 0x02) {
            return "Op2b";
        } else if (data[12] == 0x02 && data[13] == 0x03) {
            return "Op2c";

        } else if (data[12] == 0x03 && data[13] == 0x01) {
            return "Op3a";
        } else if (data[12] == 0x03 && data[13] == 0x02) {
            return "Op3b";
        } else if (data[12] == 0x03 && data[13] == 0x03) {
            return "Op3c";

        } else if (data[12] == 0x10) {
            return "OpAtom";
        } else {
            return null;
        }
    }


    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        if (this.name != null) {
            return name;
        }
        // Falls back to lowercase hex pairs separated by single spaces, with no trailing space.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final int b = bytes[i] & 0xff;
            sb.append(String.format("%02x", b));
            if (i < bytes.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
