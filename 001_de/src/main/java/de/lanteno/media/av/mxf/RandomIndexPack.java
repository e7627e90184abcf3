/*
 * Reads the random index pack into a list of (SID, position) pairs, each read as a 4-byte int
 * followed by an 8-byte long.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.Pair;

import java.util.ArrayList;
import java.util.List;

public class RandomIndexPack extends BasePacket {

  private List<Pair<Integer, Long>> randomIndex;

  public RandomIndexPack() {
    randomIndex = new ArrayList<>();
  }

  @Override
  public MxfElement parse(KlvPacket packet) {
    setKlvPacket(packet);

    long remaining = packet.length;
    // remaining drops by 12 before each test, so a length of 40 reads 3 pairs and leaves 4 bytes
    // unread.
    while ((remaining -= 12) > 0) {
      int sid = packet.reader.readInt();
      long pos = packet.reader.readLong();
      randomIndex.add(Pair.of(sid, pos));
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
