/*
 * Extends file descriptor parsing with tag 0x3f01, a batch of sub-descriptor labels; every other
 * tag goes to the inherited readTag, and toString reports the inherited frame rate, duration and
 * container label alongside the batch.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class MultipleDescriptor extends FileDescriptor {

  private UniversalLabel[] subDescriptorUIDs;

  @Override
  protected void readTag(KlvPacket packet, Tag tag) {
    switch (tag.tag) {
      case 0x3f01:
        final int count = packet.reader.readInt();
        final int size = packet.reader.readInt();

        Preconditions.checkState(count >= 0 && count <= tag.size / 16,
            "invalid count " + count + " for size " + tag.size);
        subDescriptorUIDs = new UniversalLabel[count];
        // The item size is checked only when there are items, so an empty batch yields a
        // zero-length array whatever size it declares.
        if (count > 0) {
          Preconditions.checkState(size == 16, "expected 16, was " + size);
          for (int x = 0; x < count; ++x) {
            subDescriptorUIDs[x] = UniversalLabel.read(packet.reader);
          }
        }
        break;
      default:
        super.readTag(packet, tag);
        break;
    }
  }

  @Override
  public String toString() {
    return "MultipleDescriptor{" +
        "uid=" + uid +
        ", frameRate=" + frameRate +
        ", containerDuration=" + containerDuration +
        ", essenceContainer=" + essenceContainerUL +
        ", subDescriptorUIDs=" + Arrays.toString(subDescriptorUIDs) +
        ", klvPacket=" + getKlvPacket() +
        '}';
  }
}
