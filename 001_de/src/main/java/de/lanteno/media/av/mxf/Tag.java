/*
 * Local set tag header: Tag.read takes two unsigned 16-bit values, tag then size, leaving the
 * reader at the value; toString prints the tag as four hex digits.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.bits.BitReader;

/*
 * 2 byte tag, 2 byte size, data
 */

class Tag {
  int tag;

  int size;

  public Tag(int tag, int size) {
    this.tag = tag;
    this.size = size;
  }

  public static Tag read(BitReader reader) {
    int tag = reader.readUnsignedShort();
    int size = reader.readUnsignedShort();
    return new Tag(tag, size);
  }

  public boolean hasTag(int i) {
    return tag == i;
  }

  @Override
  public String toString() {
    return "Tag{" +
        "tag=" + String.format("0x%04x", tag & 0xFFFF) +
        ", size=" + size +
        '}';
  }
}
