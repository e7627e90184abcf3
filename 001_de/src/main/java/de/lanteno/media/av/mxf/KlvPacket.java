/*
 * Reads a key-length header from a BitReader: a 16-byte key followed by a length in short or long
 * form. It records the reader position where the packet starts, and getTotalSize adds the key,
 * length field and value sizes.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.DebugDumps;
import de.lanteno.bits.BitReader;

public class KlvPacket {
        long offset;
        byte[] key;
        long length;
        /**
         * Counts the first length byte; the long form adds its extra byte count.
         */
        private int headerSize = 1;
        BitReader reader;

        static KlvPacket parse(BitReader d) {
            KlvPacket p = new KlvPacket();
            p.reader = d;
            p.offset = d.bitPosition();
            p.key = d.readBytes(16);
            p.readLength(d);
            return p;
        }

        public long getOffset() {
            return offset;
        }

        public byte[] getKey() {
            return key;
        }

        public long getLength() {
            return length;
        }

        private void readLength(BitReader d) {
            long l = d.readUnsignedByte();
            // Example: a first byte of 0x83 means three more bytes, and 00 01 00 gives length 256
            // and headerSize 4; a first byte of 0x45 is the short form, with length 69.
            if ((l & 0x80) == 0x80) {
                //long form. length l & 0x7f
                int size = (int) l & 0x7f;
                headerSize += size;
                // headerSize has already been updated when an oversized count throws.
                if (size > 8) {
                    throw new IllegalStateException("size not allowed to exceed 8 bytes");
                }
                l = 0;
                while (size-- > 0) {
                    l <<= 8;
                    l |= d.readUnsignedByte();
                }
            }
            length = l;
        }

        @Override
        public String toString() {
            return "KLVPacket(" + offset + ", " + (offset + getTotalSize()) + ")[ [" + DebugDumps.toHexString(key) + "] ," + offset + ", " + length + "]" + String
                    .format("(%d %d %d)", offset, length, headerSize);
        }

        public long getTotalSize() {
            // Example: length 256, a 16-byte key and headerSize 4 give 276.
            return length + key.length + headerSize;
        }
    }
