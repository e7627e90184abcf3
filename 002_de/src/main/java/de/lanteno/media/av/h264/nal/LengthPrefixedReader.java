/*
 * Splits a buffer of NAL units, each preceded by a 4-byte big-endian length, into NalUnit objects
 * between two absolute positions.
 */
package de.lanteno.media.av.h264.nal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LengthPrefixedReader extends NalBase {


    public static Iterable<NalUnit> parseNalUnits(ByteBuffer mediaData, long pos, long endPosition) {
        List<NalUnit> nalunits = new ArrayList<>();
        // Loops while a full length field fits; for example, lengths 5 then 3 from position 0 give
        // units at 4 and 13.
        while (pos < endPosition - 3) {
            int length = readLength(mediaData, (int) pos);
            pos += 4;
            nalunits.add(NalUnitFactory.create(mediaData, (int) pos, length));
            pos += length;
        }
        return nalunits;
    }

    public static int readLength(ByteBuffer mediaData, int pos) {
        int length = 0;
        // Masking with 0xFF stops sign extension before each shift.
        length |= (mediaData.get(pos++) & 0xFF) << 24;
        length |= (mediaData.get(pos++) & 0xFF) << 16;
        length |= (mediaData.get(pos++) & 0xFF) << 8;
        length |= (mediaData.get(pos++) & 0xFF);
        return length;
    }


}
