/*
 * Extends the picture descriptor with video-specific tags. readTag handles depth, subsampling,
 * colour siting, reference levels, colour range, component depth and the alpha flag, and passes
 * every other tag to PictureDescriptor. Each handled tag is size-checked before reading, so a
 * wrong length fails instead of shifting the reader. toString prints these fields together with
 * inherited picture and file descriptor fields.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import de.lanteno.base.HexUtil;

public class VideoEssenceDescriptor extends PictureDescriptor
{
    protected int depth;
    protected int horizontalSubsampling;
    protected int verticalSubsampling;
    /**
     * Starts at 0 and keeps that value when the 0x3303 tag is absent.
     */
    protected int colorSiting = 0;
    protected boolean hasAlphaFlag;
    protected int componentDepthCode;
    protected int blackRefLevel;
    protected int whiteRefLevel;
    protected int colorRange;

    @Override
    protected void readTag( final KlvPacket packet, final Tag tag )
    {
        switch ( tag.tag )
        {
            case 0x3301:
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                depth = packet.reader.readInt();
                break;
            case 0x3302:
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                horizontalSubsampling = packet.reader.readInt();
                break;
            case 0x3303:
                Preconditions.checkState( tag.size == 1, "expected size 1, was " + tag.size );
                // A 1-byte value stored in the int field.
                colorSiting = packet.reader.readByte();
                break;
            case 0x3304:
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                blackRefLevel = packet.reader.readInt();
                break;
            case 0x3305:
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                whiteRefLevel = packet.reader.readInt();
                break;
            case 0x3306:
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                colorRange = packet.reader.readInt();
                break;
            case 0x3307:
                Preconditions.checkState( tag.size == 2, "expected size 2, was " + tag.size );
                // This is the only 2-byte tag here, so it is read with readShort and widened to
                // int.
                componentDepthCode = packet.reader.readShort();
                break;
            case 0x3308:
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                verticalSubsampling = packet.reader.readInt();
                break;
            case 0x330B:
                Preconditions.checkState( tag.size == 1, "expected size 1, was " + tag.size );
                // Any nonzero byte counts as true; only 0x00 gives false.
                hasAlphaFlag = packet.reader.readByte() != 0x00;
                break;
            default:
                // Every tag not matched here goes to PictureDescriptor's readTag.
                super.readTag( packet, tag );
        }
    }


    @Override
    public String toString()
    {
        // A null essenceCodec prints as UNKNOWN rather than null.
        return "" + getClass().getSimpleName() + "{" +
            "uid=" + uid +
            ", linkedTrackID=" + trackId +
            ", essenceContainerUL=" + essenceContainerUL +
            (essenceCodec != null ? (", essenceCodec=" + essenceCodec) : ", essenceCodec=UNKNOWN") +
            ", containerDuration=" + containerDuration +
            ", width=" + storedWidth +
            ", height=" + storedHeight +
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
            ", videoLineMap=" + HexUtil.toHex( videoLineMap ) +
            ", alphaTransparency=" + alphaTransparency +
            ", essenceCodingUL=" + essenceCodingUL +
            ", colorSiting=" + colorSiting +
            ", blackRefLevel=" + blackRefLevel +
            ", klvPacket=" + getKlvPacket() +
            '}';
    }
}
