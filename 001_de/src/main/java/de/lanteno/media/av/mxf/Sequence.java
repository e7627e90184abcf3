/*
 * Parses a sequence set: local tags are read until the reader reaches the packet end, setting the
 * uid, generation UID, duration, data definition label and the list of structural component
 * labels. Each scalar tag must carry its expected size, and an unhandled tag aborts with an
 * IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class Sequence extends UidSet {

  private long duration;
  private UniversalLabel[] structuralComponents;
  private UniversalLabel dataDefinitionUL;
  private UniversalLabel generationUID;

  @Override
  public MxfElement parse(KlvPacket packet) {
    setKlvPacket(packet);

    // Each case has to consume exactly its value, since the next Tag.read starts wherever the
    // previous case stopped.
    while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
      Tag tag = Tag.read(packet.reader);

      switch (tag.tag) { // CHECKSTYLE:OFF
        case 0x3c0a:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          setUid(UniversalLabel.read(packet.reader));
          break;
        case 0x0102:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          generationUID = UniversalLabel.read(packet.reader);
          break;
        case 0x0202:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          duration = packet.reader.readLong();
          break;
        case 0x0201:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          dataDefinitionUL = UniversalLabel.read(packet.reader);
          break;
        case 0x1001: {
          // The component batch is a count and an item size followed by the labels; the size must
          // be 16 even for an empty batch, and the count may not exceed tag.size / 16, e.g. at
          // most 3 for tag.size 56.
          final int count = packet.reader.readInt();
          final int size = packet.reader.readInt();

          Preconditions.checkState(size == 16, "expected size 16, was " + size);
          Preconditions.checkState(count >= 0 && count <= tag.size / 16,
              "invalid count " + count + " for size " + tag.size);
          structuralComponents = new UniversalLabel[count];
          for (int i = 0; i < count; ++i) {
            structuralComponents[i] = UniversalLabel.read(packet.reader);
          }
          break;
        }
        default:
          throw new IllegalStateException("unknown tag " + tag);
      }
    }

    return this;
  }

  @Override
  public String toString() {
    return "Sequence{" +
        "duration=" + duration +
        ", uid=" + uid +
        ", generationUID=" + generationUID +
        ", structuralComponents=" + Arrays.toString(structuralComponents) +
        ", dataDefinitionUL=" + dataDefinitionUL +
        ", klvPacket=" + getKlvPacket() +
        '}';

  }
}
