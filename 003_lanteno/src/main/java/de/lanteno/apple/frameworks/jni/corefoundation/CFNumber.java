package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.jni.PlatformTarget;

/**
 * Core Foundation numbers and booleans (macOS). The native side lives in the AppleFrameworks library.
 */
@PlatformTarget(name = "CoreFoundation/CFNumber.h")
public class CFNumber {

    @PlatformTarget(name = "CoreFoundation/CFNumber.h")
    public static class CFNumberRef extends CFTypeRef<CFNumberRef> {

        private CFNumberRef(long peer) {
            super(peer, CFNumberRef.class);
        }
    }

    @PlatformTarget(name = "CoreFoundation/CFNumber.h")
    public static class CFBooleanRef extends CFTypeRef<CFBooleanRef> {

        private CFBooleanRef(long peer) {
            super(peer, CFBooleanRef.class);
        }

        /** The CFBooleanRef constant that CoreFoundation exports under the given symbol name. */
        public static native CFBooleanRef globalCFBooleanRef(String symbolName);
    }

    /** The CFNumberType values of CFNumber.h. */
    public enum CFNumberType {
        kCFNumberSInt8Type(1), kCFNumberSInt16Type(2), kCFNumberSInt32Type(3), kCFNumberSInt64Type(4),
        kCFNumberFloat32Type(5), kCFNumberFloat64Type(6), kCFNumberCharType(7), kCFNumberShortType(8),
        kCFNumberIntType(9), kCFNumberLongType(10), kCFNumberLongLongType(11), kCFNumberFloatType(12),
        kCFNumberDoubleType(13), kCFNumberCFIndexType(14), kCFNumberNSIntegerType(15), kCFNumberCGFloatType(16);

        private final int value;

        CFNumberType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        boolean isFloat() {
            return this == kCFNumberFloat32Type || this == kCFNumberFloat64Type || this == kCFNumberFloatType
                    || this == kCFNumberDoubleType || this == kCFNumberCGFloatType;
        }
    }

    public static final CFBooleanRef kCFBooleanTrue = CFBooleanRef.globalCFBooleanRef("kCFBooleanTrue");
    public static final CFBooleanRef kCFBooleanFalse = CFBooleanRef.globalCFBooleanRef("kCFBooleanFalse");

    private CFNumber() {
    }

    /** New CFNumbers (kCFNumberSInt32Type, kCFNumberSInt64Type, kCFNumberFloat64Type); the caller releases them. */
    public static native CFNumberRef create(int value);

    public static native CFNumberRef create(long value);

    public static native CFNumberRef create(double value);

    public static native boolean CFBooleanGetValue(CFBooleanRef value);

    /** CFNumberGetValue as a 64-bit integer (kCFNumberSInt64Type). */
    private static native long longValue(CFNumberRef number);

    /** CFNumberGetValue as a double (kCFNumberFloat64Type). */
    private static native double doubleValue(CFNumberRef number);

    /** The number's value read as the given type: a Double for floating types, else a Long. */
    public static Number getValue(CFNumberRef number, CFNumberType type) {
        return type.isFloat() ? (Number) doubleValue(number) : (Number) longValue(number);
    }
}
