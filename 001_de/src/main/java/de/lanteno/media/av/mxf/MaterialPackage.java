/*
 * Parses a material package set from a KLV packet by reading local tags one by one until the
 * reader reaches the packet's end, storing each value by tag number, and returns itself.
 * Fixed-size values are size-checked before reading, the track list is bounded by its tag size,
 * and any tag outside the handled set aborts parsing.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class MaterialPackage extends UidSet {

  private UniversalLabel generationUID;

  long modificationDate;
  long creationDate;

  private int tracksCount;
  private UniversalLabel[] tracks;
  private PackageUID packageUID;

  @Override
  public MxfElement parse(KlvPacket packet) {

    setKlvPacket(packet);

    // The bound is packet.offset plus the packet's total size, so the loop consumes every tag in
    // the packet; each case must read exactly its value, because the next Tag.read starts wherever
    // the previous case stopped.
    while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
      Tag tag = Tag.read(packet.reader);

      switch (tag.tag) {
        case 0x3c0a:
          Preconditions
              .checkState(tag.size == 16, "Expected size 16, was " + tag.size);
          setUid(UniversalLabel.read(packet.reader));
          break;
        case 0x0102:
          Preconditions
              .checkState(tag.size == 16, "expected size 16, was " + tag.size);
          generationUID = UniversalLabel.read(packet.reader);
          break;
        case 0x4401:
          Preconditions.checkState(tag.size == 32, "expected size 32, was " + tag.size);
          packageUID = PackageUID.read(packet.reader);
          break;
        case 0x4403:
          // The track batch starts with an item count and an item size before the labels; the
          // count may not exceed tag.size / 16, e.g. tag.size 40 allows at most 2 tracks, which
          // also bounds the array allocation.
          tracksCount = packet.reader.readInt();
          int trackUidSize = packet.reader.readInt();
          Preconditions.checkState(trackUidSize == 16,
              "Expected size 16, was " + trackUidSize);
          Preconditions.checkState(tracksCount >= 0 && tracksCount <= tag.size / 16,
              "invalid track count " + tracksCount + " for size " + tag.size);
          tracks = new UniversalLabel[tracksCount];
          for (int i = 0; i < tracksCount; ++i) {
            tracks[i] = UniversalLabel.read(packet.reader);
          }
          break;
        case 0x4404:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          modificationDate = packet.reader.readLong();
          break;
        case 0x4405:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          creationDate = packet.reader.readLong();
          break;
        default:
          throw new IllegalStateException("unknown tag " + tag);
      }
    }

    return this;
  }

  @Override
  public String toString() {
    return "MaterialPackage{" +
        "uid=" + uid +
        ", generationUID=" + generationUID +
        ", packageUID=" + packageUID +
        ", creationDate=" + MxfReader.formatTimestamp(creationDate) +
        ", modificationDate=" + MxfReader.formatTimestamp(modificationDate) +
        ", tracksCount=" + tracksCount +
        ", tracks=" + Arrays.toString(tracks) +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }
}
