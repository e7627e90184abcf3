/*
 * Holds one value read from a native variant, tagged with its type, and renders it as text.
 * fromPointer reads a scalar, a string or a safe array from native memory according to the given
 * type. For arrays it stores an ArrayVariant holding a Java primitive array. Unsigned types are
 * kept in signed Java primitives of the same width, so toText widens them before printing.
 */
package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.util.Arrays;
import java.util.stream.IntStream;

public class Variant {

  private final BlackmagicRawVariantType type;
  private final Object value;

  Variant(BlackmagicRawVariantType type, Object value) {
    this.type = type;
    this.value = value;
  }

  /**
   * The only factory that code outside the package can use, since the constructor is
   * package-private.
   */
  public static Variant ofString(String value) {
    return new Variant(BlackmagicRawVariantType.blackmagicRawVariantTypeString, value);
  }

  public BlackmagicRawVariantType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Returns "null" for a null variant or a null value. Unsigned scalars print without sign: a U8
   * byte of -1 prints 255, and a U32 int of -1 prints 4294967295. An array of any other component
   * type prints <n/a>.
   */
  public static String toText(Variant variant) {
    if (variant != null) {
      var value = variant.value;
      if (value == null) {
        return "null";
      }
      if (value instanceof ArrayVariant) {
        var array = ((ArrayVariant) value).getValue();
        var elementType = ((ArrayVariant) value).getType();
        if (array instanceof byte[]) {
          return joinUnsigned(widenBytes((byte[]) array));
        }
        if (array instanceof short[]) {
          // Short and int arrays print signed only when the element type is the signed one. U8
          // arrays always print unsigned, so the bytes {-1, 1} print as [255, 1].
          return elementType == BlackmagicRawVariantType.blackmagicRawVariantTypeS16 ? Arrays.toString((short[]) array) : joinUnsigned(widenShorts((short[]) array));
        }
        if (array instanceof int[]) {
          return elementType == BlackmagicRawVariantType.blackmagicRawVariantTypeS32 ? Arrays.toString((int[]) array) : joinUnsigned((int[]) array);
        }
        if (array instanceof float[]) {
          return Arrays.toString((float[]) array);
        }
        if (array instanceof double[]) {
          return Arrays.toString((double[]) array);
        }
        return "<n/a>";
      }
      String text;
      switch (variant.type) {
        case blackmagicRawVariantTypeU8:
          text = Integer.toString(Byte.toUnsignedInt((byte) value));
          break;
        case blackmagicRawVariantTypeU16:
          text = Integer.toString(Short.toUnsignedInt((short) value));
          break;
        case blackmagicRawVariantTypeU32:
          text = Integer.toUnsignedString((int) value);
          break;
        default:
          text = value.toString();
          break;
      }
      return text;
    }
    return "null";
  }

  /**
   * Reads the value at the pointer. For strings and safe arrays the pointer holds a second
   * pointer, which is followed first. Returns null for any type no case handles.
   */
  static Variant fromPointer(Pointer<?> value, BlackmagicRawVariantType type) {
    switch (type) {
      case blackmagicRawVariantTypeU8:
        return new Variant(type, value.asBytePointer().get());
      case blackmagicRawVariantTypeS16:
      case blackmagicRawVariantTypeU16:
        return new Variant(type, value.asShortPointer().get());
      case blackmagicRawVariantTypeS32:
      case blackmagicRawVariantTypeU32:
        return new Variant(type, value.asIntPointer().get());
      case blackmagicRawVariantTypeFloat32:
        return new Variant(type, value.asByteBuffer(Library.pointerSize).getFloat());
      case blackmagicRawVariantTypeFloat64:
        return new Variant(type, value.asByteBuffer(Library.pointerSize).getDouble());
      case blackmagicRawVariantTypeString:
        return new Variant(type, BSTR.BSTRGetCharactersAndFree(value.asPPointer().getPointer()));
      case blackmagicRawVariantTypeEmpty:
        return new Variant(type, null);
      case blackmagicRawVariantTypeSafeArray: {
        Pointer<?> array = value.asPPointer().getPointer();
        try {
          // element count and element type are stored in the two ints before the data
          int[] header = new int[2];
          // Reading two ints back from the data start gives the header. header[0] is the element
          // count and sets the size of the Java array.
          array.asIntPointer().atIndex(-2).getInts(header);
          int length = header[0];
          // An unknown element-type code throws here, and the finally block still frees the array.
          BlackmagicRawVariantType elementType = BlackmagicRawVariantType.fromValue(header[1]);
          // Element types with no case here, such as strings, fall out of this switch, and
          // fromPointer returns null once the array is freed.
          switch (elementType) {
            case blackmagicRawVariantTypeU8: {
              byte[] tmp = new byte[length];
              // Copies the elements into the Java array, so the array stays usable after the
              // native block is freed below.
              array.asBytePointer().getBytes2(tmp);
              return new Variant(type, new ArrayVariant(elementType, tmp));
            }
            case blackmagicRawVariantTypeS16:
            case blackmagicRawVariantTypeU16: {
              short[] tmp = new short[length];
              array.asShortPointer().readShorts(tmp);
              return new Variant(type, new ArrayVariant(elementType, tmp));
            }
            case blackmagicRawVariantTypeS32:
            case blackmagicRawVariantTypeU32: {
              int[] tmp = new int[length];
              array.asIntPointer().getInts(tmp);
              return new Variant(type, new ArrayVariant(elementType, tmp));
            }
            case blackmagicRawVariantTypeFloat32: {
              float[] tmp = new float[length];
              array.asFloatPointer().getFloats(tmp);
              return new Variant(type, new ArrayVariant(elementType, tmp));
            }
            case blackmagicRawVariantTypeFloat64: {
              double[] tmp = new double[length];
              array.asDoublePointer().getDoubles(tmp);
              return new Variant(type, new ArrayVariant(elementType, tmp));
            }
          }
        }
        finally {
          // Frees from the header address rather than the data address. This runs on every exit
          // from the try, including returns and exceptions.
          STDLib.release(array.asIntPointer().atIndex(-2));
        }
      }
    }
    return null;
  }

  /**
   * Widens each byte to the range 0..255, so joinUnsigned prints it without sign.
   */
  private static int[] widenBytes(byte[] bytes) {
    int[] result = new int[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      result[i] = Byte.toUnsignedInt(bytes[i]);
    }
    return result;
  }

  private static int[] widenShorts(short[] shorts) {
    int[] result = new int[shorts.length];
    for (int i = 0; i < shorts.length; i++) {
      result[i] = Short.toUnsignedInt(shorts[i]);
    }
    return result;
  }

  /**
   * Prints each int as an unsigned decimal in Arrays.toString form; for example, {-1} gives
   * [4294967295].
   */
  private static String joinUnsigned(int[] numbers) {
    return Arrays.toString(IntStream.of(numbers).mapToObj(Integer::toUnsignedString).toArray(String[]::new));
  }
}
