/*
 * Adds one tag, the list of sub descriptor labels, to the essence descriptor tag handling; every
 * other tag goes to EssenceDescriptor.readTag.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import java.util.Arrays;

public class MultipleDescriptor extends EssenceDescriptor {

    private UniversalLabel[] subDescriptorUids;

    @Override
    protected void readTag(final KlvPacket klvPacket, final Tag tag) {
        switch (tag.tag) {
            case 0x3f01:
                final int count = klvPacket.reader.readUInt32();
                final int sizeb = klvPacket.reader.readUInt32();
                // The count is bounded by the bytes left in the packet before the array is
                // allocated, so 4 labels need 64 bytes, and the long product keeps a large count
                // from overflowing.
                checkState(count >= 0 && (long) count * 16 <= klvPacket.position + klvPacket.getTotalLength() - klvPacket.reader.position(), "illegal sub descriptor count " + count);
                subDescriptorUids = new UniversalLabel[count];
                // The element size is checked only when there are labels, so an empty list is
                // accepted with any size value.
                if (count > 0) {
                    checkState(sizeb == 16, "expected 16, was " + sizeb);
                    for (int i = 0; i < count; i++) {
                        subDescriptorUids[i] = UniversalLabel.read(klvPacket.reader);
                    }
                }

                break;

            default:
                super.readTag(klvPacket, tag);
        }
    }


    @Override
    public String toString() {
        return "MultipleDescriptor{" +
                "uid=" + uid +
                ", frameRate=" + frameRate +
                ", containerDuration=" + containerDuration +
                ", essenceContainer=" + essenceContainerUL +
                ", subDescriptorUIDs=" + Arrays.toString(subDescriptorUids) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
