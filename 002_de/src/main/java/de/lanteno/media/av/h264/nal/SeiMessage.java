/*
 * Walks the SEI messages in a type-6 NAL unit, decoding each payload type and size and skipping
 * the payload bytes, until hasMoreData reports that only trailing bits remain.
 */
package de.lanteno.media.av.h264.nal;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class SeiMessage extends NalUnit {

    public SeiMessage(ByteBuffer buffer, int position, int size) {
        super(6, buffer, position, size);
    }

    @Override
    public void parse() {
        super.parse();
    }

    @Override
    protected void parsePayload(final BitReader reader) {
        // The do-while parses at least one message before checking for more data.
        do {
            parseSeiMessage(reader);
        } while(hasMoreData(reader));
        skipTrailingBits(reader);
    }

    private void parseSeiMessage(final BitReader reader) {
        int payloadType = 0;
        int b;
        // Uses 0xFF extension coding: each 0xFF adds 255 and the first other byte ends the value;
        // for example, FF FF 05 gives 515.
        while ((b = reader.readByte()) == 0xFF) {
            payloadType += 255;
        }
        payloadType += b;

        int payloadSize = 0;
        while ((b = reader.readByte()) == 0xFF) {
            payloadSize += 255;
        }
        payloadSize += b;
        skipBytes(reader, payloadType, payloadSize);
    }


    private void skipBytes(BitReader reader, int payloadType, int payloadSize) {
        reader.skipBits(payloadSize * 8);
    }

}
