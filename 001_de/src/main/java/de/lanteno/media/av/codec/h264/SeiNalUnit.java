/*
 * Parses a type 6 NAL unit by reading messages until no payload remains, then checking the
 * trailing bits. Each message's type and size are decoded, and its payload is skipped unread.
 */
package de.lanteno.media.av.codec.h264;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class SeiNalUnit extends NalUnit {

    public SeiNalUnit(ByteBuffer data, int offset, int size) {
        super(6, data, offset, size);
    }

    @Override
    public void parse() {
        super.parse();

    }

    @Override
    protected void parseBody(BitReader bitReader) {

        // A do-while loop, so one message is read even when the body looks empty.
        do {
            parseMessage(bitReader);
        } while (hasMoreData(bitReader));

        readTrailingBits(bitReader);
    }

    private void parseMessage(BitReader bitReader) {


        int payloadSize = 0;
        int lastPayloadTypeByte;
        int payloadType = 0;
        // Each 0xFF byte adds 255 and the first other byte ends the value: FF FF 05 gives 515.
        while ((lastPayloadTypeByte = bitReader.readUnsignedByte()) == 0xff) {
            payloadType += 255;
        }
        payloadType = payloadType + lastPayloadTypeByte;

        int lastPayloadSizeByte;
        while ((lastPayloadSizeByte = bitReader.readUnsignedByte()) == 0xff) {
            payloadSize += 255;
        }
        payloadSize = payloadSize + lastPayloadSizeByte;

        skipPayload(bitReader, payloadType, payloadSize);

    }

    private void skipPayload(BitReader bitReader,
            int payloadType,
            int payloadSize) {

        bitReader.readBytes(payloadSize);
    }



}
