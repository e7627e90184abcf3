/*
 * Shared helpers for the JNI layer: mapping native integers to IntEnum constants, computing native
 * sizes of Java types, finding the @NativeBinding interface of a callback, and forwarding native
 * log messages to SLF4J.
 */
package de.lanteno.jni;

import com.google.common.base.Preconditions;

import de.lanteno.base.ClassUtils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNI {

  private static Logger logger = LoggerFactory.getLogger(JNI.class);

  // Handles.
  static native int initIDs();

  @SuppressWarnings("unchecked")
  public static <E extends Enum<E>> E enumFromValue(int value, IntEnum<E>[] constants) {
    for (IntEnum<E> constant : constants) {
      if (constant.value() == value) {
        return (E) constant;
      }
    }
    throw new IllegalArgumentException("Illegal enum value: " + value);
  }

  @SuppressWarnings("unchecked")
  static <E extends Enum<E>> Enum<E> enumFromValue(int value, Class<?> clazz) {
    for (Object constant : clazz.getEnumConstants()) {
      if (((IntEnum<E>) constant).value() == value) {
        return (Enum<E>) constant;
      }
    }
    throw new IllegalArgumentException("Illegal enum value: " + value);
  }

  // Utils.
  static long sizeOf(NativeObject object) {
    // Uses the runtime class, so subclasses resolve their own SIZEOF field.
    return sizeOf(object.getClass());
  }

  /**
   * Primitive classes only match themselves, so a wrapper such as Integer.class skips the int
   * branch and falls through to the SIZEOF lookup.
   */
  static long sizeOf(Class<?> type) {
    if (byte.class.isAssignableFrom(type)) {
      return 1;
    } else if (double.class.isAssignableFrom(type)) {
      return Library.doubleSize;
    } else if (float.class.isAssignableFrom(type)) {
      return Library.floatSize;
    } else if (int.class.isAssignableFrom(type)) {
      return Library.intSize;
    } else if (long.class.isAssignableFrom(type)) {
      return Library.longSize;
    } else if (short.class.isAssignableFrom(type)) {
      return Library.shortSize;
    } else if (IntEnum.class.isAssignableFrom(type)) {
      // Enums implementing IntEnum travel to native code as ints.
      return Library.intSize;
    } else if (Pointer.class.isAssignableFrom(type)) {
      return Library.pointerSize;
    }
    long size;
    try {
      // Reads a public static SIZEOF field; a missing or inaccessible field, or one that cannot
      // widen to long, ends in RuntimeException.
      size = type.getField("SIZEOF").getLong(type);
    } catch (Exception e) {
      throw new RuntimeException(type + " has no SIZEOF field");
    }
    return size;
  }

  static Class<?> getCallbackInterface(final Object callback) {
    Class<?> callbackApi = null;
    for (Class<?> superType : ClassUtils.getAllInterfaces(callback.getClass(), null)) {
      if (superType.isAnnotationPresent(NativeBinding.class)) {
        Preconditions.checkState(callbackApi == null);
        callbackApi = superType;
      }
    }
    Preconditions.checkNotNull(callbackApi);
    return callbackApi;
  }

  @SuppressWarnings("unused") // Called from native side.
  private static void logCallback(int level, byte[] message) {
    // The native side passes raw UTF-8 bytes, decoded here.
    String msg = new String(message, StandardCharsets.UTF_8);
    // Levels 0 to 4 map to error, warn, info, debug and trace.
    switch (level) {
      case 0: {
        logger.error(msg);
        return;
      }
      case 1: {
        logger.warn(msg);
        return;
      }
      case 2: {
        logger.info(msg);
        return;
      }
      case 3: {
        logger.debug(msg);
        return;
      }
      case 4: {
        logger.trace(msg);
        return;
      }
    }
    // Out-of-range levels are still logged, at error, with the level kept in the text.
    logger.error("Unknown level: {}, message was: {}", level, msg);
  }

}
