/*
 * Decodes a timecode component set from local tag/length items until the reader reaches the packet
 * end. It keeps the start frame, timecode base, duration, drop-frame flag, data-definition and
 * generation labels, and instance UID. Unknown tags throw IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.io.binary.BitReader;

public class Timecode extends MxfMetadataSet {

	private UniversalLabel dataDefinitionUid;
	private UniversalLabel generationUid;
	private long startFrame;
	private int timecodeBase;
	private long duration;
	private boolean dropFrame;

	public Timecode() {
		super();
	}

	@Override
	public MxfElement parse(KlvPacket klvPacket) {

		this.setKlvPacket(klvPacket);

		// Relies on every case consuming exactly its tag length; a shorter read would make the
		// next Tag.read start in the middle of a value.
		for (BitReader bitReader = klvPacket.reader; bitReader.position() < klvPacket.position + this.getKlvPacket()
				.getTotalLength();) {

			// parse local metadata
			Tag tag = Tag.read(bitReader);

			switch (tag.tag) {

			case 0x1501:
				checkState(tag.size == 8, "expected size 8, was " + tag.size);
				startFrame = bitReader.readLong();
				break;
			case 0x1502:
				checkState(tag.size == 2, "expected size 2, was " + tag.size);
				// The base is a two-byte value, matching the size check above.
				timecodeBase = bitReader.readShort();
				break;
			case 0x0202:
				checkState(tag.size == 8, "expected size 8, was " + tag.size);
				duration = bitReader.readLong();
				break;
			case 0x1503:
				checkState(tag.size == 1, "expected size 1, was " + tag.size);
				// Any nonzero byte counts as drop frame.
				dropFrame = bitReader.read() != 0;
				break;
			case 0x0201:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				dataDefinitionUid = UniversalLabel.read(bitReader);
				break;
			case 0x0102:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				generationUid = UniversalLabel.read(bitReader);
				break;
			// Instance UID is read with no length check, unlike the other cases.
			case 0x3C0A:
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
		return "Timecode{" +
				"uid=" + uid +
				", generationUID=" + generationUid +
				", startFrame=" + startFrame +
				", timecodeBase=" + timecodeBase +
				", duration=" + duration +
				", dropFrame=" + dropFrame +
				", dataDefinitionUID=" + dataDefinitionUid +
				", klvPacket=" + getKlvPacket() +
				'}';
	}
}
