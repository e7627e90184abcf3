/*
 * Decodes the picture properties of an essence descriptor from local tags. readTag checks each
 * fixed-size value with Preconditions.checkState, stores it in a field and passes unknown tag
 * numbers to EssenceDescriptor. The essence coding label is also matched against the prefixes in
 * KlvParser.extraTypes to pick a Codec. toString prints a subset of the fields together with
 * inherited ones such as uid and trackId.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import de.lanteno.base.HexUtil;
import de.lanteno.base.Pair;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.Codec;

public class PictureDescriptor extends EssenceDescriptor {
    protected int signalStandard;
    protected int frameLayout;
    /**
     * Stored dimensions come from tags 12803 (width) and 12802 (height); toString prints them as
     * width and height.
     */
    protected int storedWidth, storedHeight;

    protected int paddingBits;
    protected int sampledWidth, sampledHeight;
    /**
     * The sampled offsets start at 0, so an absent tag means no offset. The other int fields also
     * default to 0 through Java field initialisation.
     */
    protected int sampledXOffset = 0, sampledYOffset = 0;
    protected int displayXOffset, displayYOffset;
    protected int displayWidth, displayHeight;
    protected int reversedByteOrder;
    protected AspectRatio aspectRatio;
    protected ActiveFormatDescriptor activeFormatDescriptor;
    /**
     * Stays null until tag 12813 is read.
     */
    protected byte[] videoLineMap;
    protected int alphaTransparency = 0;
    protected UniversalLabel codecSpecificUL;
    protected int storedBitDepth = 0;
    protected int scanningDirection;
    protected int componentCount;
    protected int paletteSize;

    protected UniversalLabel essenceCodingUL;

    /**
     * Null when tag 12801 never appears or its label matches no prefix in KlvParser.extraTypes;
     * toString then prints UNKNOWN.
     */
    protected Codec essenceCodec;

    @Override
    protected void readTag(KlvPacket klvPacket, Tag tag) {
        // Each branch reads only after checkState confirms that tag.size equals its fixed width,
        // throwing IllegalStateException otherwise. A mismatched size therefore stops parsing
        // instead of misreading later tags.
        switch (tag.tag) {
            case 12801:
                Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
                essenceCodingUL = UniversalLabel.read(klvPacket.reader);
                // Runs right after the label is read, so essenceCodec always reflects the latest
                // 12801 tag. A later duplicate tag replaces both values.
                essenceCodec = findEssenceCodec(essenceCodingUL);
                break;
            // In each pair the lower tag number holds the height: 12802 height and 12803 width,
            // with the same order for the sampled pair (12804, 12805) and the display pair (12808,
            // 12809).
            case 12802:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.storedHeight = klvPacket.reader.readInt();
                break;
            case 12803:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.storedWidth = klvPacket.reader.readInt();
                break;
            case 12804:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.sampledHeight = klvPacket.reader.readInt();
                break;
            case 12805:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.sampledWidth = klvPacket.reader.readInt();
                break;
            case 12806:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.sampledXOffset = klvPacket.reader.readInt();
                break;
            case 12807:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.sampledYOffset = klvPacket.reader.readInt();
                break;
            case 12808:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.displayHeight = klvPacket.reader.readInt();
                break;
            case 12809:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.displayWidth = klvPacket.reader.readInt();
                break;
            case 12810:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.displayXOffset = klvPacket.reader.readInt();
                break;
            case 12811:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.displayYOffset = klvPacket.reader.readInt();
                break;

            case 12812:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                // Kept as the raw unsigned byte, 0 to 255, with no mapping to a layout kind.
                frameLayout = klvPacket.reader.readUnsignedByte();
                break;

            case 12824:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                // The unsigned byte, 0 to 255, is converted through
                // ActiveFormatDescriptor.fromCode.
                this.activeFormatDescriptor = ActiveFormatDescriptor.fromCode(klvPacket.reader.readUnsignedByte());
                break;

            case 12813:
                // Variable length with no size check; the whole declared value is kept.
                videoLineMap = klvPacket.reader.readBytes(tag.size);
                break;

            case 12814:
                Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
                // The two ints are read left to right as the ratio's two terms, so the ints 16
                // then 9 give AspectRatio.of(16, 9).
                aspectRatio = AspectRatio.of(klvPacket.reader.readInt(), klvPacket.reader.readInt());
                break;

            case 12815:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                alphaTransparency = klvPacket.reader.readUnsignedByte();
                break;

            case 12816:
                Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
                // Parsed but not printed by toString. The same holds for storedBitDepth,
                // scanningDirection, componentCount, paletteSize, signalStandard, paddingBits and
                // reversedByteOrder.
                codecSpecificUL = UniversalLabel.read(klvPacket.reader);
                break;

            case 12817:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                storedBitDepth = klvPacket.reader.readInt();
                break;

            case 12818:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                scanningDirection = klvPacket.reader.readUnsignedByte();
                break;

            case 12819:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                componentCount = klvPacket.reader.readInt();
                break;

            case 12820:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                paletteSize = klvPacket.reader.readInt();
                break;

            case 12821:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                signalStandard = klvPacket.reader.readUnsignedByte();
                break;

            case 12822:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                paddingBits = klvPacket.reader.readInt();
                break;

            case 12823:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                reversedByteOrder = klvPacket.reader.readInt();
                break;

            default:
                super.readTag(klvPacket, tag);
        }
    }

    @Override
    public String toString() {
        // Stored dimensions print as width and height. frameRate, uid, trackId, essenceContainerUL
        // and containerDuration come from the parent.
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
                .append(", frameLayout=").append(frameLayout)
                .append(", aspectRatio=").append(aspectRatio)
                .append(", activeFormatDescriptor=").append(activeFormatDescriptor)
                .append(", frameRate=").append(frameRate)
                .append(", videoLineMap=").append(HexUtil.toHexString(videoLineMap))
                .append(", alphaTransparency=").append(alphaTransparency)
                .append(", essenceCodingUL=").append(essenceCodingUL)
                .append(", klvPacket=").append(getKlvPacket())
                .append('}').toString();
    }

    private Codec findEssenceCodec(UniversalLabel ul) {
        // A label matches when its first type.first.length bytes equal the pair's bytes, and the
        // first matching pair in list order wins, so a shorter prefix listed earlier shadows a
        // longer one. A zero-length prefix matches any label. Each prefix must be no longer than
        // ul.bytes for the index to stay in range.
        for (Pair<byte[], Codec> type : KlvParser.extraTypes) {
            boolean match = true;
            for (int i = 0; i < type.first.length; i++) {
                if (type.first[i] != ul.bytes[i]) {
                    match = false;
                    break;
                }
            }
            if (match)
                return type.second;
        }
        return null;
    }
}
