/*
 * Parses the random index pack into a list of SID and offset pairs.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.Pair;

import java.util.ArrayList;
import java.util.List;

public class RandomIndexPack extends MxfStructure {

    private List<Pair<Integer, Long>> randomIndex = new ArrayList<Pair<Integer, Long>>();

    public RandomIndexPack() {
    }

    @Override
    public MxfElement parse(final KlvPacket klvPacket) {
        setKlvPacket(klvPacket);

        long len = klvPacket.length;
        // An entry is read only while the length left after taking 12 bytes is still positive, so
        // a length of 28 gives two pairs and leaves 4 bytes unread.
        while ((len -= 4 + 8) > 0) {
            final int sid = klvPacket.reader.readUInt32();
            final long offset = klvPacket.reader.readUInt64();

            randomIndex.add(Pair.of(sid, offset));
        }

        return this;
    }


    @Override
    public String toString() {
        return "RandomIndexPack{" +
                "randomIndex=" + randomIndex +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
