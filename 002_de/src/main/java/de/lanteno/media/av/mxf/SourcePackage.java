/*
 * Decodes a source package metadata set by reading local tags one after another from the packet
 * reader until the packet ends. It fills the package UMID, name, track reference array, creation
 * and modification timestamps, descriptor reference and instance UID. Any unknown tag aborts with
 * IllegalStateException. toString renders both timestamps through KlvParser.formatTimestamp.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import java.util.Arrays;

import de.lanteno.io.binary.BitReader;

public class SourcePackage extends MxfMetadataSet {

	Umid packageUid;
	private String name;
	long modificationDate;
	long creationDate;
	private int tracksCount;
	private UniversalLabel[] trackRefs;
	UniversalLabel descriptorRefUid;

	public SourcePackage() {
		super();
	}

	@Override
	public MxfElement parse(KlvPacket klvPacket) {

		this.setKlvPacket(klvPacket);

		for (BitReader bitReader = klvPacket.reader; bitReader.position() < klvPacket.position + this.getKlvPacket().getTotalLength();) {

			// parse local metadata
			Tag tag = Tag.read(bitReader);

			switch (tag.tag) {

			case 0x4401:
				checkState(tag.size == 32, "expected size 32, was " + tag.size);
				packageUid = Umid.read(bitReader);
				break;
			case 0x4402:
				// The name's byte length comes straight from the tag size.
				name = bitReader.readString(tag.size);
				break;
			// Track references arrive as an array: a count, an element size that must be 16, then
			// count labels. The count is checked against the bytes left in the packet before
			// allocating, using long to avoid overflow. For example, a count of 3 needs at least
			// 48 bytes remaining, while a negative or oversized count throws instead of
			// allocating.
			case 0x4403:

				this.tracksCount = bitReader.readInt();
				int x = bitReader.readInt();
				checkState(x == 16, "expected 16, was " + x);
				long remaining = (long) klvPacket.position + this.getKlvPacket().getTotalLength() - bitReader.position();
				checkState(this.tracksCount >= 0 && (long) this.tracksCount * 16 <= remaining,
						"invalid tracks count " + this.tracksCount);
				trackRefs = new UniversalLabel[this.tracksCount];

				for (int count = 0; count < this.tracksCount; count++) {
					trackRefs[count] = UniversalLabel.read(bitReader);
				}

				break;
			case 0x4404:
				checkState(tag.size == 8, "expected size 8, was " + tag.size);
				modificationDate = bitReader.readLong();
				break;
			case 0x4405:
				checkState(tag.size == 8, "expected size 8, was " + tag.size);
				creationDate = bitReader.readLong();
				break;
			case 0x4701:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				descriptorRefUid = UniversalLabel.read(bitReader);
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
		return "SourcePackage{" +
				"uid=" + uid +
				", packageUID=" + packageUid +
				", name=" + name +
				", creationDate=" + KlvParser.formatTimestamp(creationDate) +
				", modificationDate=" + KlvParser.formatTimestamp(modificationDate) +
				", tracksCount=" + tracksCount +
				", trackRefs=" + Arrays.toString(trackRefs) +
				", descriptorRefUID=" + descriptorRefUid +
				", klvPacket=" + getKlvPacket() +
				'}';
	}
}
