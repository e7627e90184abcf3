/*
 * Decodes a system metadata pack as a fixed sequence read straight from the packet reader: three
 * single bytes, two shorts, a universal label and two timestamps. The field order is the wire
 * order, so reordering the reads would misalign every later field.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.io.binary.BitReader;

public class SystemMetaPack extends MxfStructure {

	private byte systemMetadataBitmap;
	private byte contentPackageRate;
	private byte contentPackageType;
	private int channelHandle;
	private int continuityCount;
	private UniversalLabel smpteUniversalLabel;
	private long creationDate;
	private long userDate;

	@Override
	public MxfElement parse(KlvPacket klvPacket) {

		setKlvPacket(klvPacket);

		systemMetadataBitmap = (byte) klvPacket.reader.read();
		contentPackageRate = (byte) klvPacket.reader.read();
		contentPackageType = (byte) klvPacket.reader.read();
		channelHandle = klvPacket.reader.readShort();
		continuityCount = klvPacket.reader.readShort();
		smpteUniversalLabel = UniversalLabel.read(klvPacket.reader);

		creationDate = readTimestamp(klvPacket.reader);
		userDate = readTimestamp(klvPacket.reader);

		return this;
	}

	/**
	 * Each timestamp is a type byte followed by 16 bytes. Type 0 skips them and yields 0; type
	 * 0x82 skips 9 and then 7 bytes and yields the fixed value -0x52; type 0x81 returns the first
	 * 8 bytes as a long and discards the other 8. Any other type throws, so a returning call
	 * always consumes 17 bytes.
	 */
	private long readTimestamp(BitReader bitReader) {
		int type = bitReader.read();
		switch (type) {
		case 0:
			bitReader.readBytes(0x10);
			return 0;
		case 0x82:
			bitReader.readBytes(9);
			bitReader.readBytes(7);
			return -0x52;
		case 0x81:
			long l = bitReader.readLong();
			bitReader.readLong();
			return l;
		default:
			throw new IllegalStateException("unknown code: " + Integer.toHexString(type));
		}
	}

	@Override
	public String toString() {
		return "SystemMetaPack{" +
				"systemMetadataBtimap=" + String.format("", Integer.toBinaryString(systemMetadataBitmap)).replace(' ', '0') +
				", contentPackageRate=" + String.format("", Integer.toBinaryString(contentPackageRate)).replace(' ', '0') +
				", contentPackageType=" + String.format("", Integer.toBinaryString(contentPackageType)).replace(' ', '0') +
				", channelHandle=" + channelHandle +
				", continuityCount=" + continuityCount +
				", smpteUniversalLabel=" + smpteUniversalLabel +
				", creationDate=" + KlvParser.formatTimestamp(creationDate) +
				", userDate=" + KlvParser.formatTimestamp(userDate) +
				", klvPacket=" + getKlvPacket() +
				'}';
	}
}
