/*
 * Native array of doubles at peer, allocated via STDLib's calloc or malloc and accessed per
 * element through native getDouble0 and setDouble0 or in bulk through a DoubleBuffer view of its
 * bytes. Indexes and offsets count elements, scaled by Library.doubleSize.
 */
package de.lanteno.jni;

import java.nio.DoubleBuffer;

/**
 * A pointer of doubles.
 */
public class DoublePointer extends Pointer<Double> {

  // Handles.
  static native int initIDs();

  protected DoublePointer(long peer) {
    super(peer, double.class);
  }

  public DoublePointer atIndex(long index) {
    // atIndex(2) moves 2 times doubleSize bytes past peer, without bounds checks.
    return new DoublePointer(peer + index * Library.doubleSize); // NOSONAR
  }

  // Allocators.
  public static DoublePointer allocate() {
    // Zero-filled by calloc.
    return STDLib.calloc(1, Library.doubleSize).asDoublePointer();
  }

  public static DoublePointer allocate(long count) {
    return STDLib.calloc(count, Library.doubleSize).asDoublePointer();
  }

  public static DoublePointer of(double... buffer) {
    // The unset malloc memory is overwritten at once by setDoubles.
    DoublePointer doublePointer = STDLib.malloc(buffer.length * Library.doubleSize).asDoublePointer();
    doublePointer.setDoubles(buffer);
    return doublePointer;
  }

  // Accessors.
  public double getDouble() {
    return getDouble(0);
  }

  public double getDouble(long index) {
    return getDouble0(getPeer() + index * Library.doubleSize);
  }

  static native double getDouble0(long target);

  public void getDoubles(double[] buffer) {
    doubleBuffer(buffer.length).get(buffer);
  }

  /**
   * The view covers count times doubleSize bytes from peer, e.g. 4 doubles span 32 bytes when
   * doubleSize is 8.
   */
  public DoubleBuffer doubleBuffer(long count) {
    return asByteBuffer(count * Library.doubleSize).asDoubleBuffer();
  }

  public DoublePointer setDouble(double value) {
    // Writes at peer itself, the same as index 0.
    setDouble0(getPeer(), value);
    return this;
  }

  public DoublePointer setDouble(long index, double value) {
    setDouble0(getPeer() + index * Library.doubleSize, value);
    return this;
  }

  static native void setDouble0(long target, double value);

  public void setDoubles(double[] buffer) {
    doubleBuffer(buffer.length).put(buffer);
  }

  // Pointer callbacks.

  @Override
  public Pointer plus(long offset) {
    // The offset counts doubles.
    return atIndex(offset);
  }

}
