/*
 * Reads one entry from a BitReader as two unsigned bytes followed by an int, and formats the three
 * fields for display.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Joiner;

import de.lanteno.bits.BitReader;

class DeltaEntry {
        private byte posTableIndex;
        private byte slice;
        private int elementDelta;

        private DeltaEntry() {
        }

        public static DeltaEntry read(BitReader d, long packetStart) {
            DeltaEntry e = new DeltaEntry();
            // Casting to byte turns values 128 to 255 negative, e.g. 200 is stored and printed as
            // -56.
            e.posTableIndex = (byte) d.readUnsignedByte();
            e.slice = (byte) d.readUnsignedByte();
            e.elementDelta = d.readInt();
            return e;
        }

        @Override
        public String toString() {
            return "DeltaEntry{" +
                    "posTableIndex=" + posTableIndex +
                    ", slice=" + slice +
                    ", elementDelta=" + elementDelta +
                    '}';
        }

        public String formatFields() {
            // Example output: 3 0 1024.
            return Joiner.on(' ').join(posTableIndex, slice, elementDelta);
        }
    }
