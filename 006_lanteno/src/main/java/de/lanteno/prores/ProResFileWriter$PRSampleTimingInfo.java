/*
 * Java view of a native sample timing struct from ProResFileWriter.h holding a duration and a
 * timestamp, each read and written as a ProResTime.PRTime through a pair of native getter and
 * setter methods; SIZEOF gives the struct's byte size.
 */
package de.lanteno.prores;

import de.lanteno.jni.Struct;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;

@Include(value = "ProResFileWriter.h")
public class ProResFileWriter$PRSampleTimingInfo extends Struct<ProResFileWriter$PRSampleTimingInfo> {

  public static final long SIZEOF = SIZEOF();

  @SizeOf
  private native static long SIZEOF();

  private ProResFileWriter$PRSampleTimingInfo(long peer) {
    super(peer);
  }
  
  public native ProResTime.PRTime duration();

  public native void duration(ProResTime.PRTime duration);
  
  public native ProResTime.PRTime timeStamp();
  
  public native void timeStamp(ProResTime.PRTime timeStamp);
  
}
