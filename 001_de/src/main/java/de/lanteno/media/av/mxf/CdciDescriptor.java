/*
 * Parses a picture descriptor from a KLV packet by reading tags until the reader passes the
 * packet's end, and formats all parsed fields for display. Tags at or above 0x8000 are kept as raw
 * bytes in dynamicTags, tag 0x321a is kept in sideData, and every other tag goes to the superclass
 * parser. Sizes of the first two kinds are checked against the packet's remaining space before
 * they are read.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.DebugDumps;
import de.lanteno.bits.BitReader;

import java.util.HashMap;
import java.util.Map;

public class CdciDescriptor extends CDCIPictureDescriptor {

    /**
     * Raw values of dynamic tags, keyed by Tag; a key equal to an earlier one replaces its bytes.
     */
    private Map<Tag, byte[]> dynamicTags = new HashMap<>();
    private byte[] sideData;

    Map<Tag, byte[]> getDynamicTags() {
        return dynamicTags;
    }

    @Override
    public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        while (packet.reader.bitPosition() < packet.offset + getKlvPacket().getTotalSize()) {
            readTag(packet, Tag.read(packet.reader));
        }
        return this;
    }

    @Override
    protected void readTag(KlvPacket packet, Tag tag) {
        if (isDynamic(tag)) {
            // Runs before storeTagBytes, so a negative or oversized size is rejected with
            // IllegalStateException before any array of that size is allocated.
            checkTagSize(packet, tag);
            storeTagBytes(packet.reader, tag);
        } else {
            switch (tag.tag) {
                case 0x321a:
                    checkTagSize(packet, tag);
                    sideData = packet.reader.readBytes(tag.size);
                    break;
                default:
                    // Every other tag is parsed by the superclass.
                    super.readTag(packet, tag);
            }
        }
    }

    private void checkTagSize(KlvPacket packet, Tag tag) {
        // The remaining space is the packet end (offset plus total size) minus the reader's
        // current position.
        long remaining = packet.offset + packet.getTotalSize() - packet.reader.bitPosition();
        if (tag.size < 0 || tag.size > remaining) {
            throw new IllegalStateException("tag size " + tag.size + " exceeds remaining packet size " + remaining);
        }
    }

    private void storeTagBytes(BitReader reader, Tag tag) {
        byte[] bytes = new byte[tag.size];
        reader.readBytesInto(bytes);
        dynamicTags.put(tag, bytes);
    }

    private boolean isDynamic(Tag tag) {
        // Example: 0x8001 is dynamic and 0x321a is not.
        return tag.tag >= 0x8000;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "uid=" + uid +
                ", linkedTrackID=" + trackId +
                ", essenceContainerUL=" + essenceContainerUL +
                (essenceCodec != null ? ", essenceCodec=" + essenceCodec : ", essenceCodec=UNKNOWN") +
                ", containerDuration=" + containerDuration +
                ", width=" + width +
                ", height=" + height +
                ", sampledWidth=" + sampledWidth +
                ", sampledHeight=" + sampledHeight +
                ", sampledXOffset=" + sampledXOffset +
                ", sampledYOffset=" + sampledYOffset +
                ", displayWidth=" + displayWidth +
                ", displayHeight=" + displayHeight +
                ", displayXOffset=" + displayXOffset +
                ", displayYOffset=" + displayYOffset +
                ", depth=" + depth +
                ", horizontalSubsampling=" + horizontalSubsampling +
                ", verticalSubsampling=" + verticalSubsampling +
                ", frameLayout=" + frameLayout +
                ", aspectRatio=" + aspectRatio +
                ", activeFormatDescriptor=" + activeFormatDescriptor +
                ", frameRate=" + frameRate +
                ", videoLineMap=" + DebugDumps.toHexString(videoLineMap) +
                ", alphaTransparency=" + alphaTransparency +
                ", essenceCodingUL=" + essenceCodingUL +
                ", colorSiting=" + colorSiting +
                ", blackRefLevel=" + blackRefLevel +
                ", dynamicTags=" + describeTags(dynamicTags) +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

    private String describeTags(Map<Tag, byte[]> dynamicTags) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<Tag, byte[]> entry : dynamicTags.entrySet()) {
            // HashMap iteration order is unspecified, so entries may print in any order; each
            // entry ends with a space.
            sb.append(entry.getKey()).append("=[").append(DebugDumps.toHexString(entry.getValue())).append("] ");
        }
        sb.append("}");
        return sb.toString();
    }
}
