package de.lanteno.arriraw;

import de.lanteno.jni.Struct;

/**
 * This class never compares MagicNum with ARRI_MAGIC or ARRI_HDE_MAGIC. Values are returned
 * unchecked.
 */
public class ArriFileHeaderV3$RootInformation extends Struct<ArriFileHeaderV3$RootInformation> {
  ArriFileHeaderV3$RootInformation(long peer) {
    super(peer);
  }

  public int MagicNum() {
    return MagicNum(peer);
  }

  private native static int MagicNum(long peer);

  public int ByteOrder() {
    return ByteOrder(peer);
  }
  
  private native static int ByteOrder(long peer);

  public int HeaderSize() {
    return HeaderSize(peer);
  }

  private native static int HeaderSize(long peer);

  public int VersionNumber() {
    return VersionNumber(peer);
  }

  private native static int VersionNumber(long peer);
}
