package de.lanteno.jni;

/**
 * This interface is used as a contract to map integers to native enum values and vice versa.
 */
public interface IntEnum<E extends Enum<E>> {

  int value();

  /**
   * True when every bit of value() is in the mask, so a value of 0 counts as set in any mask.
   */
  default boolean isSet(int bitMask) {
    int myValue = this.value();
    return (myValue & bitMask) == myValue;
  }

  /**
   * No arguments yield 0.
   */
  static int or(IntEnum<?>... values) {
    int flags = 0;
    for (IntEnum<?> intEnum : values) {
      flags |= intEnum.value();
    }
    return flags;
  }

}
