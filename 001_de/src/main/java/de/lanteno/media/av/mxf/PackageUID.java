/*
 * Holds the 32 UMID bytes as given, without copying. equals, hashCode and toString all go by the
 * byte content, so two separately read identifiers match as map keys.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.DebugDumps;
import de.lanteno.bits.BitReader;

import java.util.Arrays;

/**
 * The 32-byte basic UMID that identifies a package in MXF.
 */
public class PackageUID {

  final byte[] bytes;

  PackageUID(byte[] bytes) {
    this.bytes = bytes;
  }

  public static PackageUID read(BitReader reader) {
    return new PackageUID(reader.readBytes(32));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PackageUID && Arrays.equals(bytes, ((PackageUID) o).bytes);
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
