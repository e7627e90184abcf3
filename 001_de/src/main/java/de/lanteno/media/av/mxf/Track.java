/*
 * Parses a track's local tags into its ID, number, edit rate and sequence reference, and skips any
 * tag it does not interpret; getTrackId exposes the ID.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import de.lanteno.math.IntRational;

public class Track extends BasePacket {

    private int trackId;
    private int trackNumber;
    private IntRational editRate;
    private UniversalLabel sequenceRef;

    public Track() {
    }

    public int getTrackId() {
        return trackId;
    }

    @Override
    public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        // The loop ends when the reader reaches the packet's end; every case consumes its full
        // value so that tag headers stay aligned.
        while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
            Tag tag = Tag.read(packet.reader);
            switch (tag.tag) {
                case 0x4801:
                    // Each fixed-width tag checks its size first, so a mismatch throws
                    // IllegalStateException before anything is read.
                    Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                    this.trackId = packet.reader.readInt();
                    break;
                case 0x4804:
                    Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
                    this.trackNumber = packet.reader.readInt();
                    break;
                case 0x4b01:
                    Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
                    // Java evaluates arguments left to right, so the first int is the numerator
                    // and the second is the denominator: bytes encoding 25 and then 1 give 25/1.
                    this.editRate = IntRational.of(packet.reader.readInt(), packet.reader.readInt());
                    break;
                case 0x4803:
                    Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    this.sequenceRef = UniversalLabel.read(packet.reader);
                    break;
                default:
                    // not interpreted: skip the value
                    packet.reader.readBytes(tag.size);
                    break;
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return "Track{" +
                "trackId=" + trackId +
                ", trackNumber=" + trackNumber +
                ", editRate=" + editRate +
                ", sequenceRef=" + sequenceRef +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
