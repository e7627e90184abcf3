package de.lanteno.prores;

import de.lanteno.jni.Struct;
import de.lanteno.jni.l;
import de.lanteno.jni.t;

@l(a="ProResFileWriter.h")
public class ProResFileWriter$PRSampleTimingInfo extends Struct<ProResFileWriter$PRSampleTimingInfo> {

  public static final long SIZEOF = SIZEOF();

  @t
  private native static long SIZEOF();

  private ProResFileWriter$PRSampleTimingInfo(long peer) {
    super(peer);
  }
  
  public native ProResTime$PRTime duration();

  public native void duration(ProResTime$PRTime duration);
  
  public native ProResTime$PRTime timeStamp();
  
  public native void timeStamp(ProResTime$PRTime timeStamp);
  
}
