/*
 * Primer entry read as a 16-bit unsigned local tag followed by a universal label.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.bits.BitReader;

public class LocalTag {
  private int tag;
  UniversalLabel uid;

  public static LocalTag read(BitReader reader) {
    LocalTag localTag = new LocalTag();

    localTag.tag = reader.readUnsignedShort();
    localTag.uid = UniversalLabel.read(reader);
    return localTag;
  }

  public int getTag() {
    return tag;
  }

  @Override
  public String toString() {
    // %4x pads with spaces, so the replace turns them into zeros: tag 0x102 prints as 0x0102.
    return "LocalTag{" +
        "tag=" + String.format("0x%4x", tag).replace(' ', '0') +
        ", uid=" + uid +
        '}';
  }
}
