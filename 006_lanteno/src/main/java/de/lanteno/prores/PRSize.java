/*
 * Gives Java access to a native size struct from ProResTypes.h, whose width and height are read
 * and written as doubles and typed PRFloat on the native side.
 */
package de.lanteno.prores;

import de.lanteno.jni.Struct;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;

@Include(value = "ProResTypes.h")
public class PRSize extends Struct<PRSize> {

  public static final long SIZEOF = SIZEOF();

  @SizeOf
  private native static long SIZEOF();

  PRSize(long peer) {
    super(peer);
  }
  
  public native double width();

  public native void width(@de.lanteno.jni.CType(value = "PRFloat") double width);
  
  public native double height();

  public native void height(@de.lanteno.jni.CType(value = "PRFloat") double height);
  
}
