/*
 * Decodes a system metadata pack in fixed order: three flag bytes, channel handle and continuity
 * count as unsigned shorts, a universal label, then creation and user timestamps through
 * readTimestamp. toString renders the three bytes as 8-digit binary.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.bits.BitReader;

public class SystemMetaPack extends BasePacket {

  private byte systemMetadataBitmap;
  private byte contentPackageRate;
  private byte contentPackageType;
  private int channelHandle;
  private int continuityCount;
  private UniversalLabel smpteUniversalLabel;
  private long creationDate;
  private long userDate;

  @Override
  public MxfElement parse(KlvPacket packet) {

    setKlvPacket(packet);

    // Values are read unsigned and narrowed to byte; toString masks with 0xFF to undo the sign,
    // e.g. 0x85 prints as 10000101.
    systemMetadataBitmap = (byte)packet.reader.readUnsignedByte();
    contentPackageRate = (byte)packet.reader.readUnsignedByte();
    contentPackageType = (byte)packet.reader.readUnsignedByte();
    channelHandle = packet.reader.readUnsignedShort();
    continuityCount = packet.reader.readUnsignedShort();
    smpteUniversalLabel = UniversalLabel.read(packet.reader);
    creationDate = readTimestamp(packet.reader);
    userDate = readTimestamp(packet.reader);

    return this;
  }

  // reads a 17 byte timestamp entry: a one byte code followed by 16 bytes of data
  private long readTimestamp(BitReader reader) {
    // Code 0 skips the data and returns 0; code 0x81 returns the first 8 data bytes as a long and
    // skips the other 8; code 0x82 skips all 16 and falls through to return -82; any other code
    // throws.
    int code = reader.readUnsignedByte();
    if (code == 0) {
      reader.readBytes(16);
      return 0;
    } else if (code == 0x81) {
      long timestamp = reader.readLong();
      reader.readLong();
      return timestamp;
    } else if (code == 0x82) {
      reader.readBytes(9);
      reader.readBytes(7);
    } else {
      throw new IllegalStateException("unknown code: " + (Integer.toHexString(code)));
    }

    return -82;
  }

  @Override
  public String toString() {
    return "SystemMetaPack{" +
        "systemMetadataBtimap=" + String.format("%8s", Integer.toBinaryString(systemMetadataBitmap & 0xFF)).replace(' ', '0') +
        ", contentPackageRate=" + String.format("%8s", Integer.toBinaryString(contentPackageRate & 0xFF)).replace(' ', '0') +
        ", contentPackageType=" + String.format("%8s", Integer.toBinaryString(contentPackageType & 0xFF)).replace(' ', '0') +
        ", channelHandle=" + channelHandle +
        ", continuityCount=" + continuityCount +
        ", smpteUniversalLabel=" + smpteUniversalLabel +
        ", creationDate=" + MxfReader.formatTimestamp(creationDate) +
        ", userDate=" + MxfReader.formatTimestamp(userDate) +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }
}
