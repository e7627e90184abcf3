/*
 * Native array of floats set up like DoublePointer: zeroed or filled allocation through STDLib,
 * per-element access through native getFloat0 and setFloat0, and bulk copies through a FloatBuffer
 * view, with indexes scaled by Library.floatSize.
 */
package de.lanteno.jni;

import java.nio.FloatBuffer;

public class FloatPointer extends Pointer<Float> {

  // Handles.
  static native int initIDs();

  /**
   * Package-private, so only code in this package can wrap an address.
   */
  FloatPointer(long peer) {
    super(peer, float.class);
  }

  public FloatPointer atIndex(long index) {
    // Element index, not byte offset; no bounds checks.
    return new FloatPointer(peer + index * Library.floatSize); // NOSONAR
  }

  // Allocators.
  public static FloatPointer allocate() {
    return STDLib.calloc(1, Library.floatSize).asFloatPointer();
  }

  public static FloatPointer allocate(long count) {
    return STDLib.calloc(count, Library.floatSize).asFloatPointer();
  }

  /**
   * The malloc'd block is filled straight away by setFloats, so no unset bytes remain.
   */
  public static FloatPointer of(float... buffer) {
    FloatPointer floatPointer = STDLib.malloc(buffer.length * Library.floatSize).asFloatPointer();
    floatPointer.setFloats(buffer);
    return floatPointer;
  }

  // Accessors.
  public float getFloat() {
    return getFloat(0);
  }

  public float getFloat(long index) {
    return getFloat0(getPeer() + Library.floatSize * index);
  }

  static native float getFloat0(long targetPeer);

  public void getFloats(float[] buffer) {
    floatBuffer(buffer.length).get(buffer);
  }

  /**
   * Spans count times floatSize bytes, so getFloats and setFloats size it to their array's length.
   */
  public FloatBuffer floatBuffer(long count) {
    return asByteBuffer(count * Library.floatSize).asFloatBuffer();
  }

  public FloatPointer setFloat(float value) {
    return setFloat(0, value);
  }

  public FloatPointer setFloat(long index, float value) {
    setFloat0(getPeer() + Library.floatSize * index, value);
    return this;
  }

  static native void setFloat0(long targetPeer, float value);

  public void setFloats(float[] values) {
    floatBuffer(values.length).put(values);
  }

  // Pointer callbacks.
  @Override
  public Pointer plus(long offset) {
    // The offset counts floats.
    return atIndex(offset);
  }

}
