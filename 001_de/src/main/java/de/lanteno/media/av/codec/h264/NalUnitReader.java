/*
 * Splits a byte range into NAL units at 00 00 01 and 00 00 00 01 start codes. findStartCodes lists
 * (start, length) pairs for the bytes after each code, plus a closing sentinel of length 0.
 * splitNalUnits turns every pair except that sentinel into a unit through NalUnitFactory.
 */
package de.lanteno.media.av.codec.h264;

import de.lanteno.base.Pair;
import de.lanteno.media.av.h264.nal.NalBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NalUnitReader extends NalBase {

    static final int HEADER_SIZE = 1;

    static final int STEP_SIZE = 1;


    public static Iterable<NalUnit> splitNalUnits(ByteBuffer data,
            long offset,
            long limit) {

        List<Pair<Integer, Integer>> startCodes = findStartCodes(data, (int) offset, (int) limit);
        // The sentinel is always present, so the capacity is never negative; with no start code
        // the result is an empty list.
        List<NalUnit> nalUnits = new ArrayList<NalUnit>(startCodes.size() - 1);
        for (int i = 0; i < startCodes.size() - 1; i++) {
            nalUnits.add(NalUnitFactory.create(data, startCodes.get(i).first, startCodes.get(i).second));
        }

        return nalUnits;
    }

    private static List<Pair<Integer, Integer>> findStartCodes(ByteBuffer data,
            int offset,
            int limit) {
        // Lowered by 3 so the look-ahead to offset + 3 stays inside the range: a limit of 100
        // becomes 97.
        limit = limit - 4 + 1;
        Pair<Integer, Integer> prevStartCode = findNextStartCode(data, offset, limit);

        List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();


        while (prevStartCode.first != -1) {

            offset = prevStartCode.first + prevStartCode.second;
            Pair<Integer, Integer> nextStartCode = findNextStartCode(data, offset, limit);

            if (nextStartCode.first != -1) {
                // record length of nal unit
                result.add(Pair.of(offset, nextStartCode.first - offset));
            } else {
                // The last unit runs to the original limit: a 4-byte code at 10 with limit 50
                // gives (14, 36).
                result.add(Pair.of(offset, limit + 4 -1 - offset));
            }

            prevStartCode = nextStartCode;


        }


        result.add(Pair.of(limit + 4 - 1, 0));
        return result;
    }

    private static Pair<Integer, Integer> findNextStartCode(ByteBuffer buffer, int offset, int limit) {
        while (offset < limit) {
            if (buffer.get(offset) == 0 && buffer.get(offset + 1) == 0) {
                if (buffer.get(offset + 2) == 1) {
                    return Pair.of(offset, 3);
                } else if (buffer.get(offset + 2) == 0 && buffer.get(offset + 3) == 1) {
                    return Pair.of(offset, 4);
                }
            }
            offset++;
        }
        // (-1, -1) signals that no start code lies before the limit.
        return Pair.of(-1,  -1);
    }

}
