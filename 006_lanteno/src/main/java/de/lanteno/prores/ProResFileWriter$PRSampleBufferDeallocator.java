package de.lanteno.prores;

import de.lanteno.jni.Struct;
import de.lanteno.jni.l;
import de.lanteno.jni.t;

@l(a="ProResFileWriter.h")
public class ProResFileWriter$PRSampleBufferDeallocator extends Struct<ProResFileWriter$PRSampleBufferDeallocator> {
  
  public static final long SIZEOF = SIZEOF();

  private ProResFileWriter$PRSampleBufferDeallocator(long peer) {
    super(peer);
  }
  
  @t
  private native static long SIZEOF();
}
