package de.lanteno.arriraw;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.Struct;

/**
 * View of a native struct: every field is read through a native accessor on peer. SIZEOF is
 * queried once at class initialisation.
 */
public class ArriMXF$arrimxf_cp_sizes_t extends Struct<ArriMXF$arrimxf_cp_sizes_t> {

  private ArriMXF$arrimxf_cp_sizes_t(long peer) {
    super(peer);
  }

  @NativeFunction
  private static native long SIZEOF();
  public static final long SIZEOF = SIZEOF();

  public int video_hdr() {
    return video_hdr(peer);
  }
  private static native int video_hdr(long peer);

  public int video_size() {
    return video_size(peer);
  }
  private static native int video_size(long peer);

}
