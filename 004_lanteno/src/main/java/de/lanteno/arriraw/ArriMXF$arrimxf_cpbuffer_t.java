package de.lanteno.arriraw;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

/**
 * View of a native struct whose fields are read through native accessors; SIZEOF is queried once
 * at class load.
 */
public class ArriMXF$arrimxf_cpbuffer_t extends Struct<ArriMXF$arrimxf_cpbuffer_t> {

  private ArriMXF$arrimxf_cpbuffer_t(long peer) {
    super(peer);
  }

  @NativeFunction
  private static native long SIZEOF();
  public static final long SIZEOF = SIZEOF();

  /**
   * Wraps the raw address only; no length is attached to the pointer.
   */
  public Pointer<?> header_buffer() {
    return new VoidPointer(header_buffer(peer));
  }
  private static native long header_buffer(long peer);

  public Pointer<?> video_buffer() {
    return new VoidPointer(video_buffer(peer));
  }
  private static native long video_buffer(long peer);

  public int video_length() {
    return video_length(peer);
  }
  private static native int video_length(long peer);

}
