/*
 * Parses a source package set: tags are read until the reader reaches the packet's end and set the
 * uid, package UID, name, creation and modification timestamps, descriptor reference and track
 * reference list. Fixed-size fields are checked against their sizes, the track list against its
 * tag size, and any unhandled tag aborts with an IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class SourcePackage extends UidSet {

  PackageUID packageUID;
  private String name;
  long modificationDate;
  long creationDate;
  private int tracksCount;
  private UniversalLabel[] trackRefs;
  UniversalLabel descriptorRefUID;

  @Override
  public MxfElement parse(KlvPacket packet) {

    setKlvPacket(packet);

    // getKlvPacket() returns the packet stored just above, so this bound equals the
    // packet.getTotalSize() bound used by the other sets.
    while (packet.reader.bitPosition() < packet.offset + getKlvPacket().getTotalSize()) {
      Tag tag = Tag.read(packet.reader);

      switch (tag.tag) { // CHECKSTYLE:OFF
        case 0x3c0a:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          setUid(UniversalLabel.read(packet.reader));
          break;
        case 0x4401:
          Preconditions.checkState(tag.size == 32, "expected size 32, was " + tag.size);
          packageUID = PackageUID.read(packet.reader);
          break;
        case 0x4402:
          // The name takes its length from the tag; it is the one field here read without a size
          // check.
          name = packet.reader.readString(tag.size);
          break;
        case 0x4404:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          modificationDate = packet.reader.readLong();
          break;
        case 0x4405:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          creationDate = packet.reader.readLong();
          break;
        case 0x4701:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          descriptorRefUID = UniversalLabel.read(packet.reader);
          break;
        case 0x4403:
          // tracksCount is assigned before validation, so after a failed check it holds the
          // rejected value; the cap of tag.size / 16, e.g. 4 for tag.size 72, bounds the array
          // allocation.
          tracksCount = packet.reader.readInt();
          final int size = packet.reader.readInt();

          Preconditions.checkState(size == 16, "expected 16, was " + size);
          Preconditions.checkState(tracksCount >= 0 && tracksCount <= tag.size / 16,
              "invalid track count " + tracksCount + " for size " + tag.size);
          trackRefs = new UniversalLabel[tracksCount];
          for (int x = 0; x < tracksCount; ++x) {
            trackRefs[x] = UniversalLabel.read(packet.reader);
          }

          break;
        default:
          throw new IllegalStateException("unknown tag " + tag);
      }
    }

    return this;
  }

  @Override
  public String toString() {
    return "SourcePackage{" +
        "uid=" + uid +
        ", packageUID=" + packageUID +
        ", name=" + name +
        ", creationDate=" + MxfReader.formatTimestamp(creationDate) +
        ", modificationDate=" + MxfReader.formatTimestamp(modificationDate) +
        ", tracksCount=" + tracksCount +
        ", trackRefs=" + Arrays.toString(trackRefs) +
        ", descriptorRefUID=" + descriptorRefUID +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }

}
