/*
 * Reads the quant matrix extension (id 3): four load flags, each followed by a 64-byte matrix when
 * it is set. The matrices are skipped rather than kept, so only the flags survive read(), and they
 * decide length(). writer() throws IllegalStateException.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

class QuantMatrixExtension extends ExtensionHeader {
    public boolean loadIntraQuantiserMatrix;
    public boolean loadNonIntraQuantiserMatrix;
    public boolean loadChromaIntraQuantiserMatrix;
    public boolean loadChromaNonIntraQuantiserMatrix;

    public QuantMatrixExtension(ByteBuffer buffer, int offset) {
        super(buffer, offset, 3);
    }


    @Override
    public String toString() {
        return "QuantMatrixExtensionHeader{" +
                "loadIntraQuantiserMatrix=" + loadIntraQuantiserMatrix +
                ", loadNonIntraQuantiserMatrix=" + loadNonIntraQuantiserMatrix +
                ", loadChromaIntraQuantiserMatrix=" + loadChromaIntraQuantiserMatrix +
                ", loadChromaNonIntraQuantiserMatrix=" + loadChromaNonIntraQuantiserMatrix +
                '}';
    }

    @Override
    public int length() {
        // 4 start-code bytes, 1 byte for the 4-bit id and the four flags, plus 64 per loaded
        // matrix. With only the intra matrix, that is 4 + 1 + 64 = 69.
        return 4 + 1// ext.size
                +(loadIntraQuantiserMatrix?64:0)
                +(loadNonIntraQuantiserMatrix?64:0)
                +(loadChromaIntraQuantiserMatrix?64:0)
                +(loadChromaNonIntraQuantiserMatrix?64:0);
    }

    @Override
    public StreamHeader read() {
        BitReader br = new BitReader(buffer, offset + 4);

        // Throws IllegalStateException if the id read from the buffer is not 3.
        Preconditions.checkState(type==br.readBits(4));

        loadIntraQuantiserMatrix = br.readBoolean();
        if (loadIntraQuantiserMatrix) {
            // readBits(512) is called only to advance the reader past 512 bits, one 64-byte
            // matrix. Its result is discarded, and the next flag is read right after.
            br.readBits(512);
        }
        loadNonIntraQuantiserMatrix = br.readBoolean();
        if (loadNonIntraQuantiserMatrix) {
            br.readBits(512);
        }
        loadChromaIntraQuantiserMatrix = br.readBoolean();
        if (loadChromaIntraQuantiserMatrix) {
            br.readBits(512);
        }
        loadChromaNonIntraQuantiserMatrix = br.readBoolean();
        if (loadChromaNonIntraQuantiserMatrix) {
            br.readBits(512);
        }

        return this;
    }

    @Override
    public HeaderWriter writer() {
        throw new IllegalStateException("writing not supported");
    }
}
