/*
 * Common base for MXF elements: subclasses implement parse and record their source KLV packet
 * through setKlvPacket, which getKlvPacket then returns.
 */
package de.lanteno.media.av.mxf;

abstract class BasePacket implements MxfElement {

  protected KlvPacket klvPacket;

  protected void setKlvPacket(KlvPacket packet) {
    klvPacket = packet;
  }

  @Override
  public KlvPacket getKlvPacket() {
    return klvPacket;
  }

  abstract MxfElement parse(KlvPacket packet);
}
