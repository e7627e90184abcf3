/*
 * Edits a parsed group-of-pictures header in place. Each setter stores the new value in the header
 * object and overwrites the matching bits in its buffer, so toString, equals and the bytes stay in
 * agreement.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import de.lanteno.bitio.BitWriter;

public class GopHeaderWriter implements HeaderWriter {


    final GopHeader original;
    private final BitWriter writer;
    private final GopHeader header;

    public GopHeaderWriter(GopHeader original, GopHeader gopHeader) {
        this.original=original;
        this.header = gopHeader;
        this.writer = new BitWriter(gopHeader.buffer, gopHeader.offset);
    }

    public void setClosedGop(boolean closedGop) {
        header.closedGop = closedGop;
        // 7 bytes plus 1 bit is 57 bits from the offset: 32 start-code bits plus the 25-bit time
        // code, which lands on the closed flag.
        writer.seek(7, 1);
        writer.writeBit(closedGop ? 1 : 0);
    }

    public void setTimeCode(TimeCode newTimeCode) {
        // time_code: 25 bits
        header.timeCode = newTimeCode;
        writer.seek(4, 0);
        writer.writeBool(newTimeCode.dropFrame);
        writer.writeBits(newTimeCode.hours,5);
        writer.writeBits(newTimeCode.minutes,6);
        writer.writeBit(1);
        writer.writeBits(newTimeCode.seconds,6);
        writer.writeBits(newTimeCode.frames,6);
    }
}
