package de.lanteno.media.av.mxf;

import de.lanteno.base.DebugDumps;
import de.lanteno.bits.BitReader;

import java.util.Arrays;

/**
 * A 16-byte SMPTE universal label or UUID, as MXF uses for keys, instance uids and references.
 */
public class UniversalLabel {

  final byte[] bytes;

  UniversalLabel(byte[] bytes) {
    this.bytes = bytes;
  }

  public static UniversalLabel read(BitReader reader) {
    return new UniversalLabel(reader.readBytes(16));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UniversalLabel && Arrays.equals(bytes, ((UniversalLabel) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    return DebugDumps.toHexString(bytes);
  }
}
