/*
 * Lists the SDK variant kinds in a fixed order and maps each one to the numeric code the native
 * library uses, read once through getTypes0. fromValue reverses the mapping for codes returned by
 * native getters and throws for any code not in the table.
 */
package de.lanteno.braw;

public enum BlackmagicRawVariantType {
    // No data
    blackmagicRawVariantTypeEmpty,

    // 8-bit unsigned integer
    blackmagicRawVariantTypeU8,

    // 16-bit signed integer
    blackmagicRawVariantTypeS16,

    // 16-bit unsigned integer
    blackmagicRawVariantTypeU16,

    // 32-bit signed integer
    blackmagicRawVariantTypeS32,

    // 32-bit unsigned integer
    blackmagicRawVariantTypeU32,

    // 32-bit float
    blackmagicRawVariantTypeFloat32,

    // String
    blackmagicRawVariantTypeString,

    // SafeArray
    blackmagicRawVariantTypeSafeArray,

    // 64-bit float
    blackmagicRawVariantTypeFloat64;

    /**
     * Filled while the constants themselves are being constructed, since each rawValue initializer
     * calls loadTypes. The native array must hold one code per constant, in declaration order.
     */
    private static int[] typeCodes;

    private static int[] loadTypes() {
        if (typeCodes == null) {
            typeCodes = BlackmagicRawVariantType.getTypes0();
        }
        return typeCodes;
    }

    private static native int[] getTypes0();

    public final int rawValue = BlackmagicRawVariantType.loadTypes()[ordinal()];

    public static BlackmagicRawVariantType fromValue(int value) {
        for (BlackmagicRawVariantType self : BlackmagicRawVariantType.values()) {
            if (self.rawValue == value) {
                return self;
            }
        }

        throw new IllegalArgumentException("Unknown variant type: " + value);
    }
}
