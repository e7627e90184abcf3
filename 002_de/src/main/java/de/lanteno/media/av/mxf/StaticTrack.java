/*
 * Decodes a static track metadata set, reading tag/length items until the reader passes the
 * packet's end and storing the track id, track number, sequence reference and instance UID. Each
 * tag's length must match its field, and any other tag throws IllegalStateException; parse simply
 * delegates to parseStaticTrack.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.io.binary.BitReader;

public class StaticTrack extends MxfMetadataSet {

	private int trackId;
	private int trackNumber;
	private UniversalLabel sequenceRef;

	public StaticTrack() {
		super();
	}

	public StaticTrack parseStaticTrack(KlvPacket klvPacket) {

		this.setKlvPacket(klvPacket);

		// The bound is the packet's start plus its total length, so the loop relies on each case
		// consuming exactly the bytes it checked.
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
			case 0x4803:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				sequenceRef = UniversalLabel.read(bitReader);
				break;
			case 0x3C0A:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				this.setUid(UniversalLabel.read(bitReader));
				break;
			default:
				throw new IllegalStateException("unknown tag " + tag);
			}
		}

		return this;
	}

	@Override
	public String toString() {
		return "StaticTrack{" +
				"uid=" + uid +
				", trackId=" + trackId +
				", trackNumber=" + trackNumber +
				", sequenceRef=" + sequenceRef +
				", klvPacket=" + getKlvPacket() +
				'}';
	}

	@Override
	public MxfElement parse(KlvPacket packet) {
		return parseStaticTrack(packet);
	}
}
