/*
 * Parses a source clip set: tags are read until the packet end and fill the uid, generation UID,
 * start position, duration, referenced package UID, source track ID and data definition label.
 * Only the track ID has a getter; sourcePackageUID and dataDefinitionUID are package-visible
 * fields, and an unhandled tag throws IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class SourceClip extends UidSet {

  private UniversalLabel generationUID;
  UniversalLabel dataDefinitionUID;
  private long startPosition;
  private long duration;
  PackageUID sourcePackageUID;
  private int sourceTrackID;

  public int getSourceTrackID() {
    return sourceTrackID;
  }

  public SourceClip parseSourceClip(KlvPacket packet) {
    setKlvPacket(packet);

    // Parsing ends once the reader reaches packet.offset plus the packet's total size; each case
    // reads exactly its value so the next tag header lines up.
    while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
      Tag tag = Tag.read(packet.reader);

      switch (tag.tag) { // CHECKSTYLE:OFF
        case 0x3c0a:
          // Unlike the other cases, this one reads the label without checking tag.size first.
          setUid(UniversalLabel.read(packet.reader));
          break;
        case 0x0102:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          generationUID = UniversalLabel.read(packet.reader);
          break;
        case 0x1201:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          startPosition = packet.reader.readLong();
          break;
        case 0x0202:
          Preconditions.checkState(tag.size == 8, "expected size 8, was " + tag.size);
          duration = packet.reader.readLong();
          break;
        case 0x1101:
          Preconditions.checkState(tag.size == 32, "expected size 32, was " + tag.size);
          sourcePackageUID = PackageUID.read(packet.reader);
          break;
        case 0x1102:
          Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
          sourceTrackID = packet.reader.readInt();
          break;
         case 0x0201:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          dataDefinitionUID = UniversalLabel.read(packet.reader);
          break;
        default:
          throw new IllegalStateException("unknown tag " + tag);
      }
    }

    return this;
  }


  @Override
  public String toString() {
    return "SourceClip{" +
        "uid=" + uid +
        ", generationUID=" + generationUID +
        ", startPosition=" + startPosition +
        ", duration=" + duration +
        ", sourcePackageUID=" + sourcePackageUID +
        ", sourceTrackID=" + sourceTrackID +
        ", dataDefinitionUID=" + dataDefinitionUID +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }

  @Override
  public MxfElement parse(KlvPacket packet) {
    // parse is the MxfElement entry point and returns parseSourceClip's result, which is this same
    // instance.
    return parseSourceClip(packet);
  }
}
