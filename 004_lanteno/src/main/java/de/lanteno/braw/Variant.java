/*
 * Holds one metadata value copied out of native memory, together with its variant type, and
 * renders it as text. read switches on the type to copy a scalar, a string or a counted array out
 * of native storage, and frees the native string or array block as it goes. formatValue then
 * renders scalars with toString and arrays element by element.
 */
package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.util.Arrays;

/**
 * Holds a typed metadata value
 *
 */
public class Variant {
    /**
     * The value type that the variant is holding
     *
     */
    private final BlackmagicRawVariantType type;

    /**
     * The value, a {@link VariantArray} for array types
     */
    private final Object value;

    Variant(BlackmagicRawVariantType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public BlackmagicRawVariantType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns the text "null" rather than null when the variant or its value is missing, so
     * callers always get a string. Arrays of any element type other than the four listed render as
     * <n/a>.
     */
    public static String formatValue(Variant v) {
        if (v == null || v.value == null) {
            return "null";
        }

        Object value = v.value;
        if (value instanceof VariantArray) {
            value = ((VariantArray) value).getValue();

            if (value instanceof byte[]) {
                return Arrays.toString((byte[]) value);
            } else if (value instanceof short[]) {
                return Arrays.toString((short[]) value);
            } else if (value instanceof int[]) {
                return Arrays.toString((int[]) value);
            } else if (value instanceof float[]) {
                return Arrays.toString((float[]) value);
            } else {
                return "<n/a>";
            }
        }
        return value.toString();
    }

    /**
     * ptr points at the slot holding the value. Scalars are read straight from that slot, while
     * strings and arrays are stored there as a pointer that must be dereferenced first. Signed and
     * unsigned types of the same width share one Java type, so a U16 of 40000 reads as -25536.
     */
    static Variant read(Pointer<?> ptr, BlackmagicRawVariantType type) {
        switch (type) {
            case blackmagicRawVariantTypeU8: {
                return new Variant(type, ptr.asBytePointer().get());
            }
            case blackmagicRawVariantTypeS16:
            case blackmagicRawVariantTypeU16: {
                return new Variant(type, ptr.asShortPointer().get());
            }
            case blackmagicRawVariantTypeS32:
            case blackmagicRawVariantTypeU32: {
                return new Variant(type, ptr.asIntPointer().get());
            }
            case blackmagicRawVariantTypeFloat32: {
                return new Variant(type, ptr.asByteBuffer(Library.FLOAT_SIZE).getFloat());
            }
            case blackmagicRawVariantTypeString: {
                // The native string is copied into a Java String and freed in the same call,
                // leaving nothing to release later.
                return new Variant(type, BSTR.BSTRGetCharactersAndFree(ptr.asPPointer().get()));
            }
            case blackmagicRawVariantTypeSafeArray: {
                Pointer<?> pSafeArray = ptr.asPPointer().get();
                try {
                    // two ints in front of the data: element count and element type
                    int[] dataType = new int[2];
                    // Reads the header that sits just before the data, count first and type code
                    // second. For example, {3, code of S32} means three ints follow the header.
                    pSafeArray.asIntPointer().offset(-2L).read(dataType);

                    int count = dataType[0];
                    BlackmagicRawVariantType variantType = BlackmagicRawVariantType.fromCode(dataType[1]);
                    // The outer Variant keeps the safe-array type, while the VariantArray records
                    // the element type. Element types without a case here break out, the block is
                    // still freed, and the result is null.
                    switch (variantType) {
                        case blackmagicRawVariantTypeU8: {
                            byte[] values = new byte[count];
                            pSafeArray.asBytePointer().read(values);
                            return new Variant(type, new VariantArray(variantType, values));
                        }
                        case blackmagicRawVariantTypeS16:
                        case blackmagicRawVariantTypeU16: {
                            short[] values = new short[count];
                            pSafeArray.asShortPointer().read(values);
                            return new Variant(type, new VariantArray(variantType, values));
                        }
                        case blackmagicRawVariantTypeS32:
                        case blackmagicRawVariantTypeU32: {
                            int[] values = new int[count];
                            pSafeArray.asIntPointer().read(values);
                            return new Variant(type, new VariantArray(variantType, values));
                        }
                        case blackmagicRawVariantTypeFloat32: {
                            float[] values = new float[count];
                            pSafeArray.asFloatPointer().read(values);
                            return new Variant(type, new VariantArray(variantType, values));
                        }
                        default:
                            break;
                    }
                } finally {
                    // Frees the whole allocation from its start, which is the header two ints
                    // before the data pointer. This runs whether a case returned, broke out or
                    // threw.
                    STDLib.free(pSafeArray.asIntPointer().offset(-2L));
                }
                break;
            }
            default:
                break;
        }

        // Reached both for unsupported outer types and for unsupported array element types.
        return null;
    }
}
