/*
 * Opaque Java handle for a native sample-buffer deallocator struct from ProResFileWriter.h; it
 * exposes only the struct's byte size, and its constructor is private.
 */
package de.lanteno.prores;

import de.lanteno.jni.Struct;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;

@Include(value = "ProResFileWriter.h")
public class ProResFileWriter$PRSampleBufferDeallocator extends Struct<ProResFileWriter$PRSampleBufferDeallocator> {
  
  public static final long SIZEOF = SIZEOF();

  private ProResFileWriter$PRSampleBufferDeallocator(long peer) {
    super(peer);
  }
  
  @SizeOf
  private native static long SIZEOF();
}
