/*
 * Splits an Annex B byte stream into NAL units by scanning for 3-byte (00 00 01) or 4-byte (00 00
 * 00 01) start codes between two absolute buffer positions. findStartCodes records each unit as a
 * (payload start, length) pair, running from just after one start code to the next start code or
 * the end position, and then appends a zero-length sentinel. parseNalUnits drops the sentinel and
 * passes each remaining pair to NalUnitFactory.
 */
package de.lanteno.media.av.h264.nal;

import de.lanteno.base.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AnnexBReader extends NalBase {

    static final int SHORT_START_CODE_SIZE = 1;
    static final int LONG_START_CODE_SIZE = 1;

    public static Iterable<NalUnit> parseNalUnits(ByteBuffer mediaData, long pos, long endPosition) {
        List<Pair<Integer, Integer>> startCodePositions = findStartCodes(mediaData, (int) pos, (int) endPosition);
        List<NalUnit> nalunits = new ArrayList<>(startCodePositions.size() - 1);
        for (int i = 0; i < startCodePositions.size() - 1; i++) {
            nalunits.add(NalUnitFactory.create(mediaData, startCodePositions.get(i).first, startCodePositions.get(i).second));
        }
        return nalunits;
    }

    private static List<Pair<Integer, Integer>> findStartCodes(ByteBuffer data, int position, int endPosition) {
        // The scan stops three bytes before the end, because a match reads up to i + 3.
        final int lasti = endPosition - 3;
        int i = position;
        List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
        // Bytes before the first start code never become a unit; with no start code at all, only
        // the sentinel is returned and the result is empty.
        Pair<Integer, Integer> startcode = findStartCode(data, i, lasti);
        while (startcode.first != -1) {
            i = startcode.first + startcode.second;
            Pair<Integer, Integer> nextStartcode = findStartCode(data, i, lasti);
            if (nextStartcode.first != -1) {
                result.add(Pair.of(i, nextStartcode.first - i));
            } else {
                // For example, data 00 00 01 65 AA 00 00 00 01 41 BB with position 0 and end 11
                // gives (3,2), (9,2) and then the sentinel (11,0).
                result.add(Pair.of(i, endPosition - i)); //last or only NAL
            }
            startcode = nextStartcode;
        }
        result.add(Pair.of(endPosition, 0));
        return result;
    }

    private static Pair<Integer, Integer> findStartCode(ByteBuffer data, int i, int last) {
        while (i < last) {
            // Two zero bytes are required before either the 01 or the 00 01 tail is checked.
            if (data.get(i) == 0 && data.get(i + 1) == 0) {
                if (data.get(i + 2) == 0x01) {
                    return Pair.of(i, 3);
                } else if (data.get(i + 2) == 0 && data.get(i + 3) == 0x01) {
                    return Pair.of(i, 4);
                }
            }
            i++;
        }
        return Pair.of(-1, -1);
    }

}
