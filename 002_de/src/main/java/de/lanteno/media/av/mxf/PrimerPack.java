/*
 * Parses the primer pack, a list of local tags each paired with a universal label, and lets
 * callers look up the local tag for a given label.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.util.Arrays;

public class PrimerPack extends MxfStructure {

    private int numItems;
    private int length;
    private LocalTag[] localTags;

    public PrimerPack() {
    }

    @Override
    public MxfElement parse(final KlvPacket klvPacket) {
        setKlvPacket(klvPacket);
        numItems = klvPacket.reader.readUInt32();
        length = klvPacket.reader.readUInt32();
        // Every item must be 18 bytes long, and the count is checked against the bytes left in the
        // packet, so 10 items need 180.
        checkState(length == 18, "unknown item length, expected 18, was " + length);
        checkState(numItems >= 0 && (long) numItems * 18 <= klvPacket.position + klvPacket.getTotalLength() - klvPacket.reader.position(), "illegal item count " + numItems);
        localTags = new LocalTag[numItems];
        for (int i = 0; i < numItems; i++) {
            localTags[i] = LocalTag.read(klvPacket.reader);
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

    /**
     * Scans in order and returns the first entry with an equal label, or null if none matches; a
     * null argument throws NullPointerException.
     */
    public LocalTag findLocalTag(final UniversalLabel uid) {
        checkNotNull(uid, "uid is null");

        for (LocalTag localTag : localTags) {
            if (uid.equals(localTag.uid)) {
                return localTag;
            }
        }

        return null;
    }
}
