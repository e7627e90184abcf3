/*
 * Decodes a source clip metadata set from a KLV packet's value as a series of local tag/length
 * items. It stores the clip's duration, start position, source package UMID and source track id,
 * plus the data-definition, generation and instance labels. parse delegates to parseSourceClip,
 * which walks tags until the reader reaches the packet's end.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.io.binary.BitReader;

public class SourceClip extends MxfMetadataSet {

	private UniversalLabel generationUid;
	UniversalLabel dataDefinitionUid;
	private long startPosition;
	private long duration;
	Umid sourcePackageUid;
	private int sourceTrackId;

	public SourceClip() {
		super();
	}

	public int getSourceTrackId() {
		return sourceTrackId;
	}

	/**
	 * Loops while the shared reader is short of the packet's start position plus its total length,
	 * so the reader must sit at the value start when this is called. Each known tag has its length
	 * checked first, and checkState throws IllegalStateException on a mismatch. Any tag not listed
	 * also throws, ending the parse.
	 */
	public SourceClip parseSourceClip(KlvPacket klvPacket) {

		setKlvPacket(klvPacket);

		for (BitReader bitReader = klvPacket.reader; bitReader.position() < klvPacket.position + klvPacket.getTotalLength();) {

			// parse local metadata
			Tag tag = Tag.read(bitReader);

			switch (tag.tag) {

			case 0x0202:
				checkState(tag.size == 8, "expected size 8, was " + tag.size);
				duration = bitReader.readLong();
				break;
			case 0x1101:
				checkState(tag.size == 32, "expected size 32, was " + tag.size);
				sourcePackageUid = Umid.read(bitReader);
				break;
			case 0x0201:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				dataDefinitionUid = UniversalLabel.read(bitReader);
				break;
			case 0x0102:
				checkState(tag.size == 16, "expected size 16, was " + tag.size);
				generationUid = UniversalLabel.read(bitReader);
				break;
			case 0x1102:
				checkState(tag.size == 4, "expected size 4, was " + tag.size);
				sourceTrackId = bitReader.readInt();
				break;
			case 0x1201:
				checkState(tag.size == 8, "expected size 8, was " + tag.size);
				startPosition = bitReader.readLong();
				break;
			// Instance UID: the only case read without a length check.
			case 0x3C0A:
				setUid(UniversalLabel.read(bitReader));
				break;
			default:
				throw new IllegalStateException("unknown tag " + tag);

			}
		}

		return this;
	}

	@Override
	public String toString() {
		return "SourceClip{" +
				"uid=" + uid +
				", generationUID=" + generationUid +
				", startPosition=" + startPosition +
				", duration=" + duration +
				", sourcePackageUID=" + sourcePackageUid +
				", sourceTrackID=" + sourceTrackId +
				", dataDefinitionUID=" + dataDefinitionUid +
				", klvPacket=" + getKlvPacket() +
				'}';
	}

	@Override
	public MxfElement parse(KlvPacket packet) {
		return parseSourceClip(packet);
	}
}
