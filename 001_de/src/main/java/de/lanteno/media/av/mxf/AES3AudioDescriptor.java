/*
 * Reads the four AES3-specific local tags of an audio descriptor packet, storing two fixed-width
 * numbers and two raw byte arrays, and passes every other tag to the superclass's readTag.
 * toString prints these values together with the inherited fields, showing the two byte arrays as
 * hex.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;
import de.lanteno.base.DebugDumps;

public class AES3AudioDescriptor extends AES3AudioEssenceDescriptor {

    /**
     * Unsigned 16-bit value, so 0 to 65535; stays 0 when tag 0x3d0a is absent.
     */
    private int sampleBlockAlignment;
    /**
     * Read as a signed 32-bit int, so a stored value above Integer.MAX_VALUE shows up as negative.
     */
    private int avgBytesPerSecond;

    /**
     * Raw tag values kept as bytes; each stays null until its tag is read.
     */
    private byte[] channelStatusMode;
    private byte[] fixedChannelStatusData;

    public AES3AudioDescriptor() {}

    @Override
    protected void readTag(KlvPacket packet, Tag tag) {
        switch (tag.tag) {
            case 0x3d0a:
                // The size is checked before reading, so a mismatched size throws
                // IllegalStateException with the value bytes still unread.
                Preconditions.checkState(tag.size == 2, "expected size 2, was " + tag.size);
                this.sampleBlockAlignment = packet.reader.readUnsignedShort();
                break;
            case 0x3d09:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.avgBytesPerSecond = packet.reader.readInt();
                break;
            case 0x3d10:
                // Variable length: the tag's own size decides how many bytes are taken, so no size
                // check applies here.
                channelStatusMode = packet.reader.readBytes(tag.size);
                break;
            case 0x3d11:
                fixedChannelStatusData = packet.reader.readBytes(tag.size);
                break;
            default:
                super.readTag(packet, tag);
                break;

        }
    }

    @Override
    public String toString() {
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
                ", sampleblockAlignment=" + sampleBlockAlignment +
                ", avgBytesPerSecond=" + avgBytesPerSecond +
                ", dialNorm=" + dialNorm +
                ", channelStatusMode=" + DebugDumps.toHexString(channelStatusMode) +
                ", fixedChannelStatusData=" + DebugDumps.toHexString(fixedChannelStatusData) +
                ", linkedTrackID=" + trackId +
                ", soundEssenceCompression=" + soundEssenceCompression +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
