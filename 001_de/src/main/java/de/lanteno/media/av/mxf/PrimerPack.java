/*
 * Reads the primer pack's batch of local tag entries and lets callers look up the entry registered
 * for a universal label.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class PrimerPack extends BasePacket {

  private int numItems;
  private int itemLength;
  private LocalTag[] localTags;

  @Override
  public MxfElement parse(KlvPacket packet) {
    setKlvPacket(packet);

    numItems = packet.reader.readInt();
    itemLength = packet.reader.readInt();
    // 18 bytes matches what LocalTag.read consumes: a 2-byte tag plus a 16-byte label.
    Preconditions.checkState(itemLength == 18, "unknown item length, expected 18, was " + itemLength);
    // The product is taken as long so a huge count cannot overflow int and slip past the length
    // check.
    Preconditions.checkState(numItems >= 0 && (long) numItems * itemLength <= packet.length,
        "invalid item count " + numItems + " for length " + packet.length);
    localTags = new LocalTag[numItems];
    for (int i = 0; i < numItems; ++i) {
      localTags[i] = LocalTag.read(packet.reader);
    }

    return this;
  }

  @Override
  public String toString() {
    return "PrimerPack{" +
        "numItems=" + numItems +
        ", localTags=" + Arrays.toString(localTags) +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }

  public LocalTag findTag(UniversalLabel uid) {
    // Linear scan returning the first matching entry or null; parse must have run first, since
    // localTags is null before that.
    Preconditions.checkNotNull(uid, "uid is null");
    for (LocalTag localTag : localTags) {
      if (uid.equals(localTag.uid)) {
        return localTag;
      }
    }

    return null;
  }
}
