/*
 * Decodes the audio-specific local tags of an AES3 sound descriptor from a KLV packet into fields,
 * alongside the tags that FileDescriptor handles. readTag receives one tag at a time with its
 * value next in the reader. Each case checks the declared size, reads that value and stops. Any
 * tag not matched here goes to super.readTag. toString reports these fields together with
 * inherited ones.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.math.IntRational;

public class AES3AudioEssenceDescriptor extends FileDescriptor {

    /**
     * Defaults to 48000/1, so a descriptor without tag 0x3d03 still reports that rate. The tag
     * replaces it when present.
     */
    protected IntRational audioSamplingRate = IntRational.of(48000, 1);
    protected boolean lockedFrameSize;
    protected int audioRefLevel;
    protected int channelCount;
    protected int emphasis;
    protected int quantizationBits;
    protected int dialNorm;
    protected UniversalLabel soundEssenceCompression;

    /**
     * Each case must consume exactly tag.size bytes so the next tag starts where expected. The
     * checkState guard throws IllegalStateException on a size mismatch before anything is read.
     */
    @Override protected void readTag(KlvPacket packet, Tag tag) {
        switch (tag.tag) {
            case 0x3d01:
                // quantization bits
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                quantizationBits = packet.reader.readInt();
                break;
            case 0x3d02:
                // locked frame size
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                // Any nonzero byte counts as true.
                lockedFrameSize = packet.reader.readUnsignedByte() != 0;
                break;
            case 0x3d03:
                // sampling number/base
                checkState(tag.size == 8, "expected size 8, was " + tag.size);
                // The numerator is read before the denominator, e.g. the ints 48000 then 1 give
                // 48000/1.
                audioSamplingRate = IntRational.of(packet.reader.readInt(), packet.reader.readInt());
                break;
            case 0x3d04:
                // ref level
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                audioRefLevel = packet.reader.readUnsignedByte();
                break;
            case 0x3d05:
                // emphasis
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                emphasis = packet.reader.readUnsignedByte();
                break;
            case 0x3d06:
                // sound essence compression
                checkState(tag.size == 16, "expected size 16, was " + tag.size);
                soundEssenceCompression = UniversalLabel.read(packet.reader);
                break;
            case 0x3d07:
                // channel count
                checkState(tag.size == 4, "expected size 4, was " + tag.size);
                channelCount = packet.reader.readInt();
                break;
            case 0x3d0c:
                // dial norm
                checkState(tag.size == 1, "expected size 1, was " + tag.size);
                dialNorm = packet.reader.readUnsignedByte();
                break;
            default:
                // Tags not listed here are delegated to the superclass, which fills the general
                // file descriptor fields.
                super.readTag(packet, tag);
        }
    }

    @Override public String toString() {
        // The text sampleRate prints the inherited frameRate field. The value of tag 0x3d03
        // appears separately as audioSamplingRate.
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
                ", dialNorm=" + dialNorm +
                ", linkedTrackID=" + trackId +
                ", soundEssenceCompression=" + soundEssenceCompression +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
