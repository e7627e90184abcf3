/*
 * Decodes the general picture tags of an essence descriptor into protected fields, which
 * subclasses such as CDCIPictureDescriptor also read and print. These cover stored, sampled and
 * display geometry, frame layout, aspect ratio, line map, coding label and more. readTag handles
 * the 0x32xx tags and passes anything else up to FileDescriptor. When the coding label arrives,
 * findEssenceCodec looks it up by prefix in MxfReader.handlers and keeps the codec found, or null.
 * Every fixed-size tag is size-checked before its value is read, so the reader stays on tag
 * boundaries.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.base.DebugDumps;
import de.lanteno.base.Pair;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;

public class PictureEssenceDescriptor extends FileDescriptor {

    protected int componentDepth;
    protected int frameLayout;
    protected int width;
    protected int height;
    protected int displayF2Offset;
    protected int sampledWidth;
    protected int sampledHeight;
    /**
     * The sampled offsets stay 0 when their tags are absent.
     */
    protected int sampledXOffset = 0;
    protected int sampledYOffset = 0;
    protected int displayXOffset;
    protected int displayYOffset;
    protected int displayWidth;
    protected int displayHeight;
    protected int activeHeightLines;
    protected AspectRatio aspectRatio;
    protected ActiveFormatDescriptor activeFormatDescriptor;
    /**
     * Raw bytes of tag 0x320d, of whatever length that tag declares; null until the tag is read.
     */
    protected byte[] videoLineMap;
    protected int alphaTransparency = 0;
    protected UniversalLabel transferCharacteristic;
    protected int alignmentOffset = 0;
    /** field dominance */
    protected int fieldDominance;
    protected int storedWidth;
    protected int storedHeight;
    protected UniversalLabel essenceCodingUL;
    /**
     * Derived from essenceCodingUL by findEssenceCodec. It is null when no handler prefix matches
     * or the tag never appeared.
     */
    protected Codec2 essenceCodec;


    /**
     * Each case checks tag.size first, so a malformed size throws IllegalStateException before the
     * reader moves. An unchecked mismatch would shift the start of every later tag.
     */
    @Override protected void readTag(KlvPacket packet, Tag tag) {
        switch (tag.tag) {
            case 0x3201:
                // essence coding UL
                checkState(tag.size == 16, "expected size 16, was " + tag.size);
                essenceCodingUL = UniversalLabel.read(packet.reader);
                // The lookup has to follow the label read, since it compares the label's bytes.
                essenceCodec = findEssenceCodec(essenceCodingUL);
                break;
            case 0x3202:
                // height
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                height = packet.reader.readInt();
                break;
            case 0x3203:
                // width
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                width = packet.reader.readInt();
                break;
            case 0x3204:
                // sampled height
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                sampledHeight = packet.reader.readInt();
                break;
            case 0x3205:
                // sampled width
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                sampledWidth = packet.reader.readInt();
                break;
            case 0x3206:
                // sampled x offset
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                sampledXOffset = packet.reader.readInt();
                break;
            case 0x3207:
                // sampled y offset
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.sampledYOffset = packet.reader.readInt();
                break;
            case 0x3208:
                // display height
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                displayHeight = packet.reader.readInt();
                break;
            case 0x3209:
                // display width
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                displayWidth = packet.reader.readInt();
                break;
            case 0x320a:
                // display x offset
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                displayXOffset = packet.reader.readInt();
                break;
            case 0x320b:
                // display y offset
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                displayYOffset = packet.reader.readInt();
                break;
            case 0x320c:
                // frame layout definition
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                frameLayout = packet.reader.readUnsignedByte();
                break;
            case 0x3218:
                // active format descriptor
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                // The one-byte code is converted by ActiveFormatDescriptor.fromCode.
                activeFormatDescriptor = ActiveFormatDescriptor.fromCode(packet.reader.readUnsignedByte());
                break;
            case 0x320d:
                // video line map definition
                videoLineMap = packet.reader.readBytes(tag.size);
                break;
            case 0x320e:
                // aspect ratio
                checkState(tag.size == 8, "expected size 8, was " + tag.size);
                // The two ints are read in order and passed to AspectRatio.of4.
                aspectRatio = AspectRatio.of4(packet.reader.readInt(), packet.reader.readInt());
                break;
            case 0x320f:
                // alpha transparency
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                alphaTransparency = packet.reader.readUnsignedByte();
                break;
            case 0x3210:
                // transfer characteristic
                checkState(tag.size == 16, "expected size 16, was " + tag.size);
                transferCharacteristic = UniversalLabel.read(packet.reader);
                break;
            case 0x3211:
                // image alignment offset
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                alignmentOffset = packet.reader.readInt();
                break;
            case 0x3212:
                // field dominance
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                fieldDominance = packet.reader.readUnsignedByte();
                break;
            case 0x3213:
                // stored width
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                storedWidth = packet.reader.readInt();
                break;
            case 0x3214:
                // stored height
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                storedHeight = packet.reader.readInt();
                break;
            case 0x3215:
                // A one-byte value kept in componentDepth, apart from the four-byte depth tag that
                // CDCIPictureDescriptor reads.
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                componentDepth = packet.reader.readUnsignedByte();
                break;
            case 0x3216:
                // display f2 offset
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                displayF2Offset = packet.reader.readInt();
                break;
            case 0x3217:
                // active height
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                activeHeightLines = packet.reader.readInt();
                break;
            default:
                // Tags not handled here go to FileDescriptor.
                super.readTag(packet, tag);
        }
    }

    @Override public String toString() {
        // The runtime class name lets subclasses reuse this format; a null codec prints as
        // UNKNOWN.
        return getClass().getSimpleName() + '{' +
                "uid=" + uid +
                ", linkedTrackID=" + trackId +
                ", essenceContainerUL=" + essenceContainerUL +
                ", essenceCodec=" + (essenceCodec != null ? essenceCodec : "UNKNOWN") +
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
                ", frameLayout=" + frameLayout +
                ", aspectRatio=" + aspectRatio +
                ", activeFormatDescriptor=" + activeFormatDescriptor +
                ", frameRate=" + frameRate +
                ", videoLineMap=" + DebugDumps.toHexString(videoLineMap) +
                ", alphaTransparency=" + alphaTransparency +
                ", essenceCodingUL=" + essenceCodingUL +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

    /**
     * Returns the codec of the first handler whose registered byte prefix equals the leading bytes
     * of the label. The order of MxfReader.handlers therefore decides between overlapping
     * prefixes, and an empty prefix matches any label. A 4-byte prefix matches only if label bytes
     * 0 to 3 are equal. Each prefix must be no longer than the label's byte array. Returns null
     * when nothing matches.
     */
    private Codec2 findEssenceCodec(UniversalLabel essenceCodingUL) {
        // find it in the codec registry by comparing the registered label prefix
        for (Pair<byte[], ? extends Codec2> entry : MxfReader.handlers) {
            boolean match = true;
            for (int i = 0; i < entry.first.length; i++) {
                if (entry.first[i] != essenceCodingUL.bytes[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return entry.second;
            }
        }

        return null;
    }
}
