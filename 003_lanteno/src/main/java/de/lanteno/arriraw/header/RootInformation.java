/*
 * Reads header-level fields (magic number, byte order, header size and version) from a native
 * block by passing the inherited peer handle to static native methods. Each one returns the raw
 * int without validation.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.Struct;

public class RootInformation extends Struct<RootInformation> {
  RootInformation(long peer) {
    super(peer);
  }

  public int MagicNum() { return MagicNum(peer); }
  private static native int MagicNum(long peer);

  public int ByteOrder() { return ByteOrder(peer); }
  private static native int ByteOrder(long peer);

  public int HeaderSize() { return HeaderSize(peer); }
  private static native int HeaderSize(long peer);

  public int VersionNumber() { return VersionNumber(peer); }
  private static native int VersionNumber(long peer);
}
