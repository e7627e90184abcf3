/*
 * Reads the component-related local tags of a picture descriptor into fields: depth, sampling
 * factors, siting, reference levels, range, signal standard and byte order. readTag handles the
 * 0x33xx tags itself and passes every other tag up to PictureEssenceDescriptor.readTag. That
 * method covers the 0x32xx picture tags and in turn defers to FileDescriptor, so one packet fills
 * fields on all three levels. Each value's size is checked before it is read, which keeps the
 * reader on tag boundaries. toString puts inherited picture fields and these component fields on
 * one line.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.base.DebugDumps;

public class CDCIPictureDescriptor extends PictureEssenceDescriptor {

    protected int depth;
    protected int horizontalSubsampling;
    protected int verticalSubsampling;
    /** Color Siting */
    protected int colorSiting = 0;
    /**
     * Set from a single byte, where any nonzero value means true.
     */
    protected boolean reversedByteOrder;
    protected int signalStandard;
    protected int blackRefLevel;
    protected int whiteReferenceLevel;
    protected int colorRange;

    /**
     * Sizes differ per tag. Depth, sampling factors, reference levels and range are four-byte
     * ints, the signal standard is two bytes, and siting and byte order are one byte each. A
     * mismatch throws IllegalStateException before the reader moves, so a malformed size never
     * shifts later tags silently.
     */
    @Override protected void readTag(KlvPacket packet, Tag tag) {
        switch (tag.tag) {
            case 0x3301:
                // Component Depth
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                depth = packet.reader.readInt();
                break;
            case 0x3302:
                // Horizontal Sampling Factor
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                horizontalSubsampling = packet.reader.readInt();
                break;
            case 0x3303:
                // Color Siting
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                colorSiting = packet.reader.readUnsignedByte();
                break;
            case 0x3304:
                // Black Ref Level
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                blackRefLevel = packet.reader.readInt();
                break;
            case 0x3305:
                // White Ref Level
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                whiteReferenceLevel = packet.reader.readInt();
                break;
            case 0x3306:
                // Color Range
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                colorRange = packet.reader.readInt();
                break;
            case 0x3307:
                // Signal Standard
                checkState(tag.size == 2, "expected size 2, was " + tag.size);
                // Read as unsigned, so the value ranges from 0 to 65535.
                signalStandard = packet.reader.readUnsignedShort();
                break;
            case 0x3308:
                // Vertical Sampling Factor
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                verticalSubsampling = packet.reader.readInt();
                break;
            case 0x330b:
                // Reversed Byte Order
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                // Nonzero means true.
                reversedByteOrder = packet.reader.readUnsignedByte() != 0;
                break;
            default:
                // Unmatched tags go to PictureEssenceDescriptor, which handles the general picture
                // tags and then falls back to its own superclass.
                super.readTag(packet, tag);
        }
    }

    @Override public String toString() {
        // Uses the runtime class name, so a subclass prints under its own name. A null codec shows
        // as UNKNOWN.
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
                ", klvPacket=" + getKlvPacket() +
                '}';
    }

}
