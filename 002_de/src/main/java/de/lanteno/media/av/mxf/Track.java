/*
 * Decodes a track set, reading tag/length items until the packet end and keeping the track id,
 * track number, edit rate and sequence reference. Unlike the other sets here, it skips tags it
 * doesn't know by their length rather than rejecting them, so extra tags don't stop the parse.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.io.binary.BitReader;
import de.lanteno.math.IntRational;

public class Track extends MxfStructure {

	private int trackId;
	private int trackNumber;
	private IntRational editRate;
	private UniversalLabel sequenceRef;

	public Track() {
		super();
	}

	public int getTrackId() {
		return trackId;
	}

	@Override
	public MxfElement parse(KlvPacket klvPacket) {

		this.setKlvPacket(klvPacket);

		for (BitReader bitReader = klvPacket.reader; bitReader.position() < klvPacket.position + this.getKlvPacket()
				.getTotalLength();) {

			// parse local metadata
			Tag tag = Tag.read(bitReader);

			switch (tag.tag) {
			case 0x4801:
				checkState(tag.size == 4, "expected size 4, was " + tag.size);
				trackId = bitReader.readInt();
				break;
			case 0x4804:
				checkState(tag.size == 4, "expected size 4, was " + tag.size);
				trackNumber = bitReader.readInt();
				break;
			case 0x4B01:
				checkState(tag.size == 8, "expected size 8, was " + tag.size);
				// Java evaluates arguments left to right, so the first int read becomes the first
				// argument of IntRational.of and the second int the other; tag size 8 covers both.
				editRate = IntRational.of(bitReader.readInt(), bitReader.readInt());
				break;
			case 0x4803:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				sequenceRef = UniversalLabel.read(bitReader);
				break;
			default:
				// not interpreted: skip the value
				bitReader.readBytes(tag.size);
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
