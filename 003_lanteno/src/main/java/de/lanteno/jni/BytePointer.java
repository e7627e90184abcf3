/*
 * Native byte array addressed by peer, allocated through STDLib and accessed one byte at a time
 * via native getByte0 and setByte0 or in bulk through a ByteBuffer view. It also turns Java
 * strings into zero-terminated UTF-8 or UTF-16LE native strings and reads such strings back up to
 * a length limit.
 */
package de.lanteno.jni;

import java.nio.charset.StandardCharsets;

/**
 * A pointer of bytes.
 */
public class BytePointer extends Pointer {

  // Handles.
  static native int initIDs();

  protected BytePointer(long peer) {
    super(peer, byte.class);
  }

  public BytePointer atIndex(long index) {
    // The index counts elements, so atIndex(3) points 3 times byteSize past peer; no bounds are
    // checked.
    return new BytePointer(peer + index * Library.byteSize); // NOSONAR
  }

  // Allocators.
  public static BytePointer allocate() {

    // calloc zero-fills, so a fresh pointer reads 0.
    return STDLib.calloc(1, Library.byteSize).asBytePointer();
  }

  public static BytePointer allocate(long count) {
    return STDLib.calloc(count, Library.byteSize).asBytePointer();
  }

  public static BytePointer of(byte... buffer) {
    // malloc leaves the memory unset, but setBytes overwrites all buffer.length bytes right away.
    BytePointer bytePointer = STDLib.malloc(buffer.length * Library.byteSize).asBytePointer();
    bytePointer.setBytes(buffer);
    return bytePointer;
  }

  // Utils

  public static BytePointer ofUtf8(String value) {
    // The appended '\0' puts the terminator into the encoded bytes, so "ab" becomes 3 native
    // bytes.
    byte[] bytes = new StringBuilder(value)
            .append('\0')
            .toString()
            .getBytes(StandardCharsets.UTF_8);
    return of(bytes);
  }

  public static BytePointer ofUtf16Le(String value) {
    // In UTF-16LE the terminator encodes as two zero bytes, so "ab" becomes 6 native bytes.
    byte[] bytes = new StringBuilder(value)
            .append('\0')
            .toString()
            .getBytes(StandardCharsets.UTF_16LE);
    return of(bytes);
  }

  public String readUtf8(int maxlen) {
    // strnlen stops at the first zero byte or at maxlen, so the terminator is never copied into
    // the string.
    long available = STDLib.strnlen(this, maxlen);
    byte[] buffer = new byte[(int) available];
    return new String(getBytes2(buffer), StandardCharsets.UTF_8);
  }

  public String readUtf16(int maxlen) {
    long available = STDLib.wcsnlen(this, maxlen);
    // wcsnlen yields a character count, doubled here to get the number of bytes to decode as
    // UTF-16LE.
    byte[] buffer = new byte[(int) available * 2];
    return new String(getBytes2(buffer), StandardCharsets.UTF_16LE);
  }

  // Accessors.

  public Byte getBoxedByte() {
    return getByte();
  }

  public byte getByte() {
    return getByte(0);
  }

  public byte getByte(long index) {
    return getByte0(getPeer() + index * Library.byteSize);
  }

  static native byte getByte0(long target);

  /**
   * Fills the given array from the start of the pointed memory and returns that same array.
   */
  public byte[] getBytes2(byte[] buffer) {
    asByteBuffer(buffer.length).get(buffer);
    return buffer;
  }

  public BytePointer setByte(byte value) {
    return setByte(0, value);
  }

  public BytePointer setByte(long index, byte value) {
    setByte0(getPeer() + index * Library.byteSize, value);
    return this;
  }

  static native void setByte0(long target, byte value);

  public void setBytes(byte[] buffer) {
    asByteBuffer(buffer.length).put(buffer);
  }

  // Pointer callbacks

  @Override
  public Object get() {
    return getBoxedByte();
  }

  @Override
  public Pointer plus(long offset) {
    // The offset is in elements, as in atIndex.
    return atIndex(offset);
  }
}
