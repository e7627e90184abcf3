package de.lanteno.prores;

import de.lanteno.jni.Struct;
import de.lanteno.jni.l;
import de.lanteno.jni.t;

@l(a = "ProResTypes.h")
public class PRSize extends Struct<PRSize> {

  /**
   * Read from native code once, when the class loads, so it follows the native struct size.
   */
  public static final long SIZEOF = SIZEOF();

  @t
  private native static long SIZEOF();

  PRSize(long peer) {
    super(peer);
  }
  
  public native double width();

  public native void width(@de.lanteno.jni.g(a = "PRFloat") double width);
  
  public native double height();

  public native void height(@de.lanteno.jni.g(a = "PRFloat") double height);
  
}
