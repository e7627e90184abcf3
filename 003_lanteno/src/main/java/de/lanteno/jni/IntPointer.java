/*
 * Native array of ints, used for example as the out-parameters of TurboJPEG.readHeader. Memory
 * comes from STDLib's calloc or malloc, elements are read and written through native getInt0 and
 * setInt0 at peer plus index times intSize, and bulk copies use an IntBuffer view of the same
 * bytes.
 */
package de.lanteno.jni;

import java.nio.IntBuffer;

/**
 * A pointer of ints.
 */
public class IntPointer extends Pointer {

  // Handles.
  static native int initIDs();

  protected IntPointer(long peer) {
    super(peer, int.class);
  }

  public IntPointer atIndex(long index) {
    return new IntPointer(peer + index * Library.intSize); // NOSONAR
  }

  // Allocators.
  public static IntPointer allocate() {
    // calloc zero-fills one int, so an out-parameter the native side never writes reads 0.
    return STDLib.calloc(1, Library.intSize).asIntPointer();
  }

  public static IntPointer allocate(long count) {
    return STDLib.calloc(count, Library.intSize).asIntPointer();
  }

  public static IntPointer of(int... buffer) {
    // setInts overwrites every malloc'd byte at once.
    IntPointer intPointer = STDLib.malloc(buffer.length * Library.intSize).asIntPointer();
    intPointer.setInts(buffer);
    return intPointer;
  }

  // Accessors.

  public Integer getBoxedInt() {
    return getInt();
  }

  public int getInt() {
    return getInt(0);
  }

  public int getInt(long index) {
    return getInt0(getPeer() + index * Library.intSize);
  }

  static native int getInt0(long target);

  public void getInts(int[] buffer) {
    intBuffer(buffer.length).get(buffer);
  }

  /**
   * Covers count times intSize bytes, e.g. 3 ints are 12 bytes when intSize is 4.
   */
  public IntBuffer intBuffer(long count) {
    return asByteBuffer(count * Library.intSize).asIntBuffer();
  }

  public IntPointer setInt(int value) {
    return setInt(0, value);
  }

  public IntPointer setInt(long index, int value) {
    setInt0(getPeer() + index * Library.intSize, value);
    return this;
  }

  static native void setInt0(long target, int value);

  public void setInts(int[] buffer) {
    intBuffer(buffer.length).put(buffer);
  }

  // Pointer callbacks.

  @Override
  public Object get() {
    // Boxes element 0.
    return getBoxedInt();
  }

  @Override
  public Pointer plus(long offset) {
    return atIndex(offset);
  }
}
