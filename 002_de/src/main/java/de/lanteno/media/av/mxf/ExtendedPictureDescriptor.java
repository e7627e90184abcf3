/*
 * Parses a picture descriptor whose local tags may include numbers of 0x8000 and above. parse
 * walks the KLV packet tag by tag and hands each tag to readTag. readTag keeps such high tags as
 * raw bytes in dynamicTags, stores tag 12826 as payload and passes the rest up to
 * VideoEssenceDescriptor. toString prints the inherited picture fields together with each raw tag
 * in hex.
 */
package de.lanteno.media.av.mxf;

import java.util.HashMap;
import java.util.Map;

import de.lanteno.base.HexUtil;
import de.lanteno.bits.BitReader;

public class ExtendedPictureDescriptor extends VideoEssenceDescriptor {
    /**
     * Filled only by readTaggedValue. getDynamicTags hands out this same map, so changes made
     * through it show up in toString.
     */
    private Map<Tag, byte[]> dynamicTags = new HashMap<>();
    private byte[] payload;

    Map<Tag, byte[]> getDynamicTags() {
        return dynamicTags;
    }

    @Override
    public MxfElement parse(KlvPacket klvPacket) {
        setKlvPacket(klvPacket);
        // The packet ends at its start position plus its total length (key, length field and
        // value). Each readTag branch must consume exactly tag.size bytes, because the next
        // Tag.read starts wherever the reader stopped.
        while (klvPacket.reader.getPosition() < klvPacket.position + getKlvPacket().getTotalLength()) {
            readTag(klvPacket, Tag.read(klvPacket.reader));
        }
        return this;
    }

    @Override
    protected void readTag(KlvPacket klvPacket, Tag tag) {
        // The range check runs before the switch, so a tag of 0x8000 or more is never passed to
        // the parent's readTag.
        if (isDynamicTag(tag)) {
            readTaggedValue(klvPacket.reader, tag);
        } else {
            switch (tag.tag) {
                case 12826:
                    // Kept as undecoded bytes of whatever length the tag declares; no size check
                    // applies.
                    payload = klvPacket.reader.readBytes(tag.size);
                    break;
                default:
                    super.readTag(klvPacket, tag);
            }
        }
    }

    private void readTaggedValue(BitReader reader, Tag tag) {
        // readFully fills all tag.size bytes into a fresh array per tag, so a size of 0 stores an
        // empty array.
        byte[] data = new byte[tag.size];
        reader.readFully(data);
        dynamicTags.put(tag, data);
    }

    // tags from 0x8000 upwards are kept as raw bytes
    private boolean isDynamicTag(Tag tag) {
        // Example: tag 0x8001 (32769) counts as dynamic, while 12826 (0x321A) does not.
        return tag.tag >= 0x8000;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(getClass().getSimpleName()).append("{")
                .append("uid=").append(uid)
                .append(", linkedTrackID=").append(trackId)
                .append(", essenceContainerUL=").append(essenceContainerUL)
                .append(essenceCodec != null ? ", essenceCodec=" + essenceCodec : ", essenceCodec=UNKNOWN")
                .append(", containerDuration=").append(containerDuration)
                .append(", width=").append(storedWidth)
                .append(", height=").append(storedHeight)
                .append(", sampledWidth=").append(sampledWidth)
                .append(", sampledHeight=").append(sampledHeight)
                .append(", sampledXOffset=").append(sampledXOffset)
                .append(", sampledYOffset=").append(sampledYOffset)
                .append(", displayWidth=").append(displayWidth)
                .append(", displayHeight=").append(displayHeight)
                .append(", displayXOffset=").append(displayXOffset)
                .append(", displayYOffset=").append(displayYOffset)
                .append(", depth=").append(depth)
                .append(", horizontalSubsampling=").append(horizontalSubsampling)
                .append(", verticalSubsampling=").append(verticalSubsampling)
                .append(", frameLayout=").append(frameLayout)
                .append(", aspectRatio=").append(aspectRatio)
                .append(", activeFormatDescriptor=").append(activeFormatDescriptor)
                .append(", frameRate=").append(frameRate)
                .append(", videoLineMap=").append(HexUtil.toHexString(videoLineMap))
                .append(", alphaTransparency=").append(alphaTransparency)
                .append(", essenceCodingUL=").append(essenceCodingUL)
                .append(", colorSiting=").append(colorSiting)
                .append(", blackRefLevel=").append(blackRefLevel)
                .append(", dynamicTags=").append(formatDynamicTags(dynamicTags))
                .append(", klvPacket=").append(getKlvPacket())
                .append('}').toString();
    }

    /**
     * Output looks like {tag=[hex] tag=[hex] }, with a space after each entry. An empty map yields
     * {}.
     */
    private String formatDynamicTags(Map<Tag, byte[]> theTags) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<Tag, byte[]> entry : theTags.entrySet())
            sb.append(entry.getKey()).append("=[").append(HexUtil.toHexString(entry.getValue())).append("] ");
        return sb.append("}").toString();
    }

}
