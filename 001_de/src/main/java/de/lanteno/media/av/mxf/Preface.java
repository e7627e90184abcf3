/*
 * Parses the preface set of an MXF header: each local tag in the packet is read and dispatched by
 * number until the reader reaches the packet's end, filling identifiers, a timestamp, version
 * fields, the operational pattern and three label batches. Scalar values are checked against their
 * expected sizes, the two version fields against accepted values, and any other tag aborts with an
 * IllegalStateException naming the preface. parse delegates here and toString prints the collected
 * state.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class Preface extends UidSet {

  private UniversalLabel generationUID;
  private long lastModified;
  private int version;
  private int objectModelVersion;
  private UniversalLabel[] identifications;
  private UniversalLabel contentStorage;
  private OperationalPattern op;
  private UniversalLabel[] essenceContainers;
  private UniversalLabel[] dmSchemes;

  public Preface parsePreface(KlvPacket packet) {
    setKlvPacket(packet);

    // packet.offset plus the total size marks where this set ends; every case must consume exactly
    // its value so the next Tag.read lands on a tag header.
    while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
      Tag tag = Tag.read(packet.reader);

      switch (tag.tag) { // CHECKSTYLE:OFF
        case 0x3c0a:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          // The uid is assigned directly, with the same effect as the setUid call used by the
          // other sets.
          uid = UniversalLabel.read(packet.reader);
          break;
        case 0x0102:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          generationUID = UniversalLabel.read(packet.reader);
          break;
        case 0x3b02:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          lastModified = packet.reader.readLong();
          break;
        case 0x3b05:
          Preconditions.checkState(tag.size == 2, "expected size 2, was " + tag.size);
          version = packet.reader.readUnsignedShort();
          // Only 1.2 and 1.3 pass; the message splits the short into major and minor bytes, e.g.
          // 0x0104 reports 1.4.
          Preconditions.checkState(version == 0x0102 || version == 0x0103,
              "unexpected version found, expected 1.2 or 1.3, was " + (version >> 8) + "." + (version & 0xFF));
          break;
        case 0x3b07:
          Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
          objectModelVersion = packet.reader.readInt();
          Preconditions.checkState(objectModelVersion == 1,
              "illegal object version, according spec == 1, was " + objectModelVersion);
          break;
        case 0x3b03:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          contentStorage = UniversalLabel.read(packet.reader);
          break;
        case 0x3b09:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          op = OperationalPattern.read(packet.reader);
          break;
        // Batches are a 4-byte count and a 4-byte item size followed by the labels; the count is
        // capped at tag.size / 16, e.g. tag.size 72 permits at most 4 labels, which limits the
        // array allocation.
        case 0x3b06: {
          final int count = packet.reader.readInt();
          final int size = packet.reader.readInt();

          // Here and for essence containers the item size must be 16 even when the count is zero.
          Preconditions.checkState(size == 16, "expected 16, was " + size);
          Preconditions.checkState(count >= 0 && count <= tag.size / 16,
              "invalid count " + count + " for size " + tag.size);
          identifications = new UniversalLabel[count];
          for (int i = 0; i < count; ++i) {
            identifications[i] = UniversalLabel.read(packet.reader);
          }
          break;
        }
        case 0x3b0a: {
          final int count = packet.reader.readInt();
          final int size = packet.reader.readInt();

          Preconditions.checkState(size == 16, "expected 16, was " + size);
          Preconditions.checkState(count >= 0 && count <= tag.size / 16,
              "invalid count " + count + " for size " + tag.size);
          essenceContainers = new UniversalLabel[count];
          for (int i = 0; i < count; ++i) {
            essenceContainers[i] = UniversalLabel.read(packet.reader);
          }
          break;
        }
        // The scheme batch checks the item size only when it has entries, so an empty list with
        // any declared size is accepted and leaves a zero-length array.
        case 0x3b0b: {
          final int count = packet.reader.readInt();
          final int size = packet.reader.readInt();
          Preconditions.checkState(count >= 0 && count <= tag.size / 16,
              "invalid count " + count + " for size " + tag.size);
          dmSchemes = new UniversalLabel[count];
          if (count > 0) {
            Preconditions.checkState(size == 16, "expected 16, was " + size);
            for (int i = 0; i < count; ++i) {
              dmSchemes[i] = UniversalLabel.read(packet.reader);
            }
          }
          break;
        }
        default:
          throw new IllegalStateException("unknown tag " + tag + " in preface");
      }
      // CHECKSTYLE:ON
    }

    return this;
  }

  @Override
  public String toString() {
    return "Preface{" +
        "uid=" + uid +
        ", generationUID=" + generationUID +
        ", lastModified=" + MxfReader.formatTimestamp(lastModified) +
        ", version=" + version +
        ", objectModelVersion=" + objectModelVersion +
        ", identifications=" + Arrays.toString(identifications) +
        ", contentStorage=" + contentStorage +
        ", op=" + op +
        ", essenceContainers=" + Arrays.toString(essenceContainers) +
        ", dmSchemes=" + Arrays.toString(dmSchemes) +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }

  @Override
  public MxfElement parse(KlvPacket packet) {
    return parsePreface(packet);
  }
}
