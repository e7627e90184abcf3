/*
 * Parses a static track set: tags are read until the reader reaches the packet end, each checked
 * against its expected size, setting the uid, track ID, track number and the label of its
 * sequence; unhandled tags throw IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class StaticTrack extends UidSet {

  private int trackId;
  private int trackNumber;
  private UniversalLabel sequenceRef;

  public StaticTrack parseStaticTrack(KlvPacket packet) {
    setKlvPacket(packet);

    // Every case must consume exactly tag.size bytes so the next Tag.read begins on a tag header.
    while (packet.reader.bitPosition() < packet.offset + packet.getTotalSize()) {
      Tag tag = Tag.read(packet.reader);

      switch (tag.tag) { // CHECKSTYLE:OFF
        case 0x3c0a:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          setUid(UniversalLabel.read(packet.reader));
          break;
        case 0x4801:
          Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
          trackId = packet.reader.readInt();
          break;
        case 0x4804:
          Preconditions.checkState(tag.size == 4, "expected size 4, was " + tag.size);
          trackNumber = packet.reader.readInt();
          break;
        case 0x4803:
          Preconditions.checkState(tag.size == 16, "expected size 16, was " + tag.size);
          sequenceRef = UniversalLabel.read(packet.reader);
          break;
        default:
          throw new IllegalStateException("unknown tag " + tag);
      }
    }

    return this;
  }

  @Override
  public String toString() {
    return "StaticTrack{" +
        "uid=" + uid +
        ", trackId=" + trackId +
        ", trackNumber=" + trackNumber +
        ", sequenceRef=" + sequenceRef +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }

  @Override
  public MxfElement parse(KlvPacket packet) {
    // parse forwards to parseStaticTrack, which returns this same instance after filling it.
    return parseStaticTrack(packet);
  }
}
