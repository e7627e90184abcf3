/*
 * Holds the properties of an audio essence descriptor read from a KLV packet's local tags. readTag
 * handles one tag at a time: it decodes the audio-specific tag numbers into fields and passes
 * every other number to EssenceDescriptor. toString combines these fields with inherited ones such
 * as uid, frameRate, containerDuration and trackId.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import de.lanteno.math.IntRational;

public class AES3AudioDescriptor extends EssenceDescriptor {
    /**
     * Stays 48000/1 unless tag 15619 is present, so a descriptor without a rate tag still reports
     * 48000/1.
     */
    protected IntRational audioSamplingRate = IntRational.of(48000, 1);
    protected boolean lockedFrameSize;
    protected int audioRefLevel;
    protected int channelCount;
    protected int audioEmphasis;
    protected int quantizationBits;
    protected int dialNorm;
    protected UniversalLabel soundEssenceCompression;

    @Override
    protected void readTag(KlvPacket klvPacket, Tag tag) {
        // Every branch checks the declared value size with Preconditions.checkState before
        // reading, which throws IllegalStateException on a mismatch. A branch therefore only reads
        // when tag.size equals the width of its fixed-size read.
        switch (tag.tag) {
            case 15617:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.quantizationBits = klvPacket.reader.readInt();
                break;
            case 15618:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                // Any non-zero byte counts as true, so 0x01 and 0xFF both set lockedFrameSize.
                this.lockedFrameSize = klvPacket.reader.readUnsignedByte() != 0;
                break;
            case 15619:
                Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
                // Java evaluates arguments left to right, so the first 4-byte int read is the
                // numerator. For example, the ints 48000 then 1 give 48000/1.
                this.audioSamplingRate = IntRational.of(klvPacket.reader.readInt(), klvPacket.reader.readInt());
                break;
            case 15620:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                // The byte is read unsigned, so audioRefLevel, audioEmphasis and dialNorm each
                // hold 0 to 255.
                this.audioRefLevel = klvPacket.reader.readUnsignedByte();
                break;
            case 15621:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                this.audioEmphasis = klvPacket.reader.readUnsignedByte();
                break;
            case 15622:
                Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
                this.soundEssenceCompression = UniversalLabel.read(klvPacket.reader);
                break;
            case 15623:
                Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                this.channelCount = klvPacket.reader.readInt();
                break;
            case 15628:
                Preconditions.checkState(tag.size == 1, "expected size 1, was " + tag.size);
                this.dialNorm = klvPacket.reader.readUnsignedByte();
                break;
            // Any tag number not listed above is left to EssenceDescriptor.readTag.
            default:
                super.readTag(klvPacket, tag);
        }
    }

    @Override
    public String toString() {
        // The sampleRate entry prints the inherited frameRate. The value parsed from tag 15619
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
