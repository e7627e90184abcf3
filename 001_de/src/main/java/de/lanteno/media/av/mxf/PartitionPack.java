/*
 * Decodes a partition pack: bytes 13 and 14 of the KLV key select the partition type and status,
 * then the body fields are read from the packet reader in fixed order. parse delegates to
 * parsePartition, which returns this, and the getters expose the version, KAG size, operational
 * pattern and status afterwards.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class PartitionPack extends BasePacket {

  private String type;
  private int majorVersion;
  private int minorVersion;
  private int kagSize;
  private long partition;
  private long prevPartition;
  private long footerPartition;
  private long headerByteCount;
  private long indexByteCount;
  private int indexSid;
  private long bodyOffset;
  private int bodySid;
  private OperationalPattern op;
  private int numEssenceContainer;
  private String status;

  public OperationalPattern getOp() {
    return op;
  }

  public String getStatus() {
    return status;
  }

  public int getKagSize() {
    return kagSize;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public PartitionPack parsePartition(KlvPacket packet) {
    setKlvPacket(packet);

    // An unrecognised type byte stops parsing right after setting type, so status stays null and
    // every numeric field stays zero.
    if (packet.key[13] == 0x2) {
      type = "Header";
    } else if (packet.key[13] == 0x3) {
      type = "BodyPartition";
    } else if (packet.key[13] == 0x4) {
      type = "Footer";
    } else {
      type = "UNKNOWN";
      return this;
    }

    // A status byte outside 1 to 4 is recorded as unknown rather than rejected.
    if (packet.key[14] == 1) {
      status = "Open and Incomplete";
    } else if (packet.key[14] == 2) {
      status = "Closed and Incomplete";
    } else if (packet.key[14] == 3) {
      status = "Open and Complete";
    } else if (packet.key[14] == 4) {
      status = "Closed and Complete";
    } else {
      status = "unknown";
    }

    // footers must be closed
    if (packet.key[13] == 4) {
      Preconditions.checkState(packet.key[14] == 2 || packet.key[14] == 4, "Header partition pack is not closed");
    }

    // The fields are read back to back in exactly this order, reordering any call shifts every
    // following value; versions are unsigned 16-bit, KAG size and the SIDs 32-bit, offsets and
    // byte counts 64-bit.
    majorVersion = packet.reader.readUnsignedShort();
    minorVersion = packet.reader.readUnsignedShort();
    kagSize = packet.reader.readInt();
    partition = packet.reader.readLong();
    prevPartition = packet.reader.readLong();
    footerPartition = packet.reader.readLong();
    headerByteCount = packet.reader.readLong();
    indexByteCount = packet.reader.readLong();
    indexSid = packet.reader.readInt();
    bodyOffset = packet.reader.readLong();
    bodySid = packet.reader.readInt();
    op = OperationalPattern.read(packet.reader);
    numEssenceContainer = packet.reader.readInt();

    // This guards only against reading past the packet end; any bytes after numEssenceContainer
    // are left unconsumed.
    Preconditions.checkState(packet.reader.bitPosition() <= packet.offset + packet.getTotalSize(),
        "overread buffer");
    return this;
  }

  @Override
  public String toString() {
    return "PartitionPack{" +
        "type='" + type + '\'' +
        ", status='" + status + '\'' +
        ", majorVersion=" + majorVersion +
        ", minorVersion=" + minorVersion +
        ", kagSize=" + kagSize +
        ", partition=" + partition +
        ", prevPartition=" + prevPartition +
        ", footerPartition=" + footerPartition +
        ", headerByteCount=" + headerByteCount +
        ", indexByteCount=" + indexByteCount +
        ", indexSid=" + indexSid +
        ", bodyOffset=" + bodyOffset +
        ", bodySid=" + bodySid +
        ", op=" + op +
        ", numEssenceContainer=" + numEssenceContainer +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }

  @Override
  public MxfElement parse(KlvPacket packet) {
    return parsePartition(packet);
  }
}
