/*
 * Immutable pairing of a byte array with a BasePacket subclass.
 */
package de.lanteno.media.av.mxf;

class TypeEntry {
  final byte[] data;
  final Class<? extends BasePacket> type;

  public TypeEntry(byte[] data, Class<? extends BasePacket> type) {
    this.data = data;
    this.type = type;
  }
}
