/*
 * Looks up IntEnum constants by their int value and gives the byte size of an element class, which
 * Pointer uses to turn element offsets into byte offsets.
 */
package de.lanteno.jni;

public class PointerHelper {
    /**
     * Linear scan over the given constants. When values repeat, the first match wins, and no match
     * throws IllegalArgumentException.
     */
    public static <E extends Enum<E>> E enumOf(int value, IntEnum<E>[] enum_values) {
        for (IntEnum e : enum_values) {
            if (e.value() == value) {
                return (E) e;
            }
        }

        throw new IllegalArgumentException("Illegal enum value: " + value);
    }

    /**
     * Same scan over the class's enum constants; every constant must implement IntEnum, or the
     * cast throws ClassCastException.
     */
    static <E extends Enum<E>> Enum<E> enumOf(int value, Class<?> enum_class) {
        for (Object e : enum_class.getEnumConstants()) {
            IntEnum enum_constant = (IntEnum) e;
            if (enum_constant.value() == value) {
                return (Enum<E>) e;
            }
        }

        throw new IllegalArgumentException("Illegal enum value: " + value);
    }

    /**
     * Uses the runtime class of the object, so a struct subclass reports its own SIZEOF.
     */
    static long sizeOf(NativeObject nativeObject) {
        return sizeOf(nativeObject.getClass());
    }

    /**
     * byte is fixed at 1, the other primitives and IntEnum use Library's sizes, and any other
     * class must expose a public static SIZEOF field. getField also finds an inherited one, so
     * Pointer subclasses get Pointer.SIZEOF.
     */
    static long sizeOf(Class<?> type) {
        if (byte.class.isAssignableFrom(type)) {
            return 1;
        }
        if (double.class.isAssignableFrom(type)) {
            return Library.doubleSize;
        }
        if (float.class.isAssignableFrom(type)) {
            return Library.floatSize;
        }
        if (int.class.isAssignableFrom(type)) {
            return Library.intSize;
        }
        if (long.class.isAssignableFrom(type)) {
            return Library.longSize;
        }
        if (short.class.isAssignableFrom(type)) {
            return Library.shortSize;
        }
        if (IntEnum.class.isAssignableFrom(type)) {
            return Library.intSize;
        }
        try {
            return type.getField("SIZEOF").getLong(type);
        } catch (Exception e) {
            // A missing field, a non-static or non-long field and access failures all end in this
            // RuntimeException.
            throw new RuntimeException(type + " has no SIZEOF field");
        }
    }
}
