/*
 * Keeps a system item's whole value as raw bytes, reading packet.length bytes (narrowed to int)
 * and printing them as hex in toString.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.DebugDumps;

public class SystemItem extends BasePacket {
  private byte[] content;

  @Override
  public MxfElement parse(KlvPacket packet) {
    setKlvPacket(packet);
    content = packet.reader.readBytes((int) packet.length);
    return this;
  }

  @Override
  public String toString() {
    return "SystemItem{" +
        "content=" + DebugDumps.toHexString(content) +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }


}
