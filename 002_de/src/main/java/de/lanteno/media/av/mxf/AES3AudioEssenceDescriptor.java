/*
 * Reads the AES3 audio essence descriptor's own local tags from a KLV packet and hands every other
 * tag to the parent's readTag, so the shared descriptor fields are parsed further up the class
 * chain. The filled fields are exposed only through toString. toString also prints the inherited
 * descriptor fields and hex forms of the two byte arrays.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import de.lanteno.base.HexUtil;

public class AES3AudioEssenceDescriptor extends AES3AudioDescriptor
{
    private int sampleblockAlignment;
    private int avgBytesPerSecond;
    /**
     * Holds the tag's value bytes at whatever length the tag declares, and stays null when the tag
     * does not occur.
     */
    private byte[] channelStatusMode;
    private byte[] fixedChannelStatusData;

    @Override
    protected void readTag( final KlvPacket packet, final Tag tag )
    {
        switch ( tag.tag )
        {
            case 0x3d09:
            {
                // Fixed-width values are size-checked before reading. A wrong length then fails
                // with IllegalStateException instead of reading too few or too many bytes before
                // the next Tag.read.
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                avgBytesPerSecond = packet.reader.readInt();
                break;
            }
            case 0x3d0a:
            {
                Preconditions.checkState( tag.size == 2, "expected size 2, was " + tag.size );
                // The 2-byte value from readShort is widened into the int field.
                sampleblockAlignment = packet.reader.readShort();
                break;
            }
            case 0x3d10:
                channelStatusMode = packet.reader.readBytes( tag.size );
                break;
            case 0x3d11:
                fixedChannelStatusData = packet.reader.readBytes( tag.size );
                break;
            // Every tag not matched here, including the shared descriptor tags, is delegated to
            // the parent readTag.
            default:
                super.readTag( packet, tag );
        }
    }

    @Override
    public String toString()
    {
        return "AES3AudioEssenceDescriptor{" +
            "uid=" + uid +
            ", audioRefLevel=" + audioRefLevel +
            ", sampleRate=" + frameRate +
            ", containerDuration=" + containerDuration +
            ", essenceContainer=" + essenceContainerUL +
            ", codec=" + codec +
            ", lockedFrameSize=" + lockedFrameSize +
            ", quantizationBits=" + quantizationBits +
            ", channelCount=" + channelCount +
            ", audioSamplingRate=" + audioSamplingRate +
            ", sampleblockAlignment=" + sampleblockAlignment +
            ", avgBytesPerSecond=" + avgBytesPerSecond +
            ", dialNorm=" + dialNorm +
            ", channelStatusMode=" + HexUtil.toHex( channelStatusMode ) +
            ", fixedChannelStatusData=" + HexUtil.toHex( fixedChannelStatusData ) +
            ", linkedTrackID=" + trackId +
            ", soundEssenceCompression=" + soundEssenceCompression +
            ", klvPacket=" + getKlvPacket() +
            '}';
    }
}
