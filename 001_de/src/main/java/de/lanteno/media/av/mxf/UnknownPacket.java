/*
 * Fallback parser that reads a 2-byte tag, a 2-byte length and a label, keeps the rest of the
 * value as raw bytes, and checks that the reader has not passed the packet end.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;

public class UnknownPacket extends UidSet {

  private int tag;
  private int length;
  private byte[] content;

  @Override
  public MxfElement parse(KlvPacket packet) {
    setKlvPacket(packet);

    tag = packet.reader.readUnsignedShort();
    length = packet.reader.readUnsignedShort();
    setUid(UniversalLabel.read(packet.reader));
    // 2 bytes tag, 2 bytes length and a 16 byte uid precede the content
    int remaining = (int)(packet.length - 20);
    if (remaining > 0) {
      content = packet.reader.readBytes(remaining);
    }

    Preconditions.checkState(packet.reader.bitPosition() <= packet.offset + packet.getTotalSize(),
        "illegal reader position, expected " + (packet.offset + packet.getTotalSize()) + ", but was " + packet.reader.bitPosition());
    return this;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "tag=" + Integer.toHexString(tag) +
        ", length=" + length +
        ", uid=" + uid +
        ", content=" + DebugDumps.toHexString(content) +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }
}
