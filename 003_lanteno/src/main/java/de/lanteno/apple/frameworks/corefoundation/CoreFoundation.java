/*
 * JNA binding to the CoreFoundation framework, which every wrapper in this package calls through.
 * JNA matches each method to the native export of the same name, so names and parameter order must
 * match the C functions exactly. C Boolean results come back as a byte, where zero means false.
 * Functions named Create or Copy return references the caller owns and must release, while Get
 * functions return borrowed ones.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface CoreFoundation extends Library {

    String LIB_NAME = "CoreFoundation";

    /**
     * Loaded once, when the interface is initialized, so a missing framework makes that
     * initialization fail.
     */
    public static CoreFoundation INSTANCE = Native.loadLibrary(CoreFoundation.LIB_NAME, CoreFoundation.class);

    // ================ CFString

    CFString CFStringCreateWithCString(CFAllocator allocator, String cStr, int encoding);

    CFString CFStringCreateWithBytes(CFAllocator allocator, Pointer bytes, NativeLong numBytes,
                                     int encoding /* 0x08000100=UTF-8, 256=UTF-16 */, byte isExternalRepresentation);

    CFString CFStringCreateWithCharacters(CFAllocator alloc, char[] chars, NativeLong numChars);

    /**
     * The range struct is passed by value, which is why CFString.subString passes a CFRange here.
     */
    CFString CFStringCreateWithSubstring(CFAllocator allocator, CFString string, Structure.ByValue range);

    /**
     * Returns null when CoreFoundation cannot hand out a direct pointer in that encoding, so
     * callers need a copying fallback such as CFStringGetCString.
     */
    String CFStringGetCStringPtr(CFString string, int encoding);

    byte CFStringGetCString(CFString string, Pointer buffer, CFIndex bufferSize, int encoding);

    /**
     * Null when the string has no internal UTF-16 buffer; CFString.get then falls back to
     * CFStringGetCharacters.
     */
    Pointer CFStringGetCharactersPtr(CFString string);

    /**
     * The buffer must hold at least the range's length in chars.
     */
    void CFStringGetCharacters(CFString string, CFRange theRange, char[] buffer);

    NativeLong CFStringGetLength(CFString string);

    CFIndex CFStringGetMaximumSizeForEncoding(CFIndex length, int encoding);

    // ================ CFMutableString

    CFMutableString CFStringCreateMutable(CFAllocator allocator, NativeLong maxLength);

    CFMutableString CFStringCreateMutableCopy(CFAllocator allocator, NativeLong maxLength, CFString str);

    void CFStringAppend(CFMutableString target, CFString stringToAppend);

    void CFStringAppendCharacters(CFMutableString target, char[] chars, NativeLong numChars);

    /** Removes range [from, from+count) from the mutable string */
    void CFStringDelete(CFMutableString str, Structure.ByValue range);

    // ================ CFDictionary

    public static interface CFDictionaryHashCallBack extends Callback {
        /**
         * JNA invokes these callbacks from native code, so each instance must stay strongly
         * reachable while a dictionary may call it, or it can be garbage collected.
         */
        public NativeLong hashKey(Pointer key);
    }

    public static interface CFDictionaryEqualCallBack extends Callback {
        public byte isEqual(Pointer one, Pointer other);
    }

    public static interface CFDictionaryCopyDescriptionCallBack extends Callback {
        public CFString describe(Pointer value);
    }

    public static interface CFDictionaryReleaseCallBack extends Callback {
        public void releaseValue(CFAllocator allocator, Pointer value);
    }

    public static interface CFDictionaryRetainCallBack extends Callback {
        public Pointer retainValue(CFAllocator any /* peer */, Pointer value);
    }

    /**
     * keys and values are parallel arrays of numValues entries. The callback structs decide how
     * entries are retained and compared.
     */
    CFDictionary CFDictionaryCreate(CFAllocator allocator, Pointer[] keys, Pointer[] values, NativeLong numValues,
                                    CFDictionaryKeyCallBacks keyCallBacks, CFDictionaryValueCallBacks valueCallBacks);

    CFMutableDictionary CFDictionaryCreateMutable(CFAllocator allocator, NativeLong capacity,
                                              CFDictionaryKeyCallBacks keyCallBacks, CFDictionaryValueCallBacks valueCallBacks);


    void CFDictionarySetValue(CFMutableDictionary dictionary, Pointer key, Pointer value);
    /**
     * Both arrays need room for CFDictionaryGetCount entries, because the native side fills them
     * without a length argument.
     */
    void CFDictionaryGetKeysAndValues(CFDictionary dictionary, Pointer[] keys, Pointer[] values);

    long CFDictionaryGetCount(CFDictionary dictionary);
    Pointer CFDictionaryGetValue(CFDictionary dictionary, Pointer key);
    byte CFDictionaryContainsKey(CFDictionary dictionary, Pointer key);

    // ================ CFRunLoop

    /** blocking */
    void CFRunLoopRun();

    /** blocking with timeout */
    int CFRunLoopRunInMode(CFString modeRef, double blockForMillis, byte modeFlagResourceHandling);


    /* CF_EXPORT CFRunLoopRef CFRunLoopGetCurrent(void); */
    CFRunLoop CFRunLoopGetCurrent();

    /* CF_EXPORT CFRunLoopRef CFRunLoopGetMain(void); */
    CFRunLoop CFRunLoopGetMain();

    byte CFRunLoopIsWaiting(CFRunLoop runLoop);

    /**
     * Wakes a run loop that is blocked waiting for events, such as one inside CFRunLoopRun on
     * another thread.
     */
    void CFRunLoopWakeUp(CFRunLoop runLoop);

    // ================ CFTimer
    NativeLong CFRunLoopTimerGetTypeID();

    // ================ CFNumber

    CFNumber CFNumberCreate(CFAllocator allocator, NativeLong theType, Pointer valuePtr);

    byte CFNumberIsFloatType(CFNumber number);
    /**
     * valuePtr must point to memory large enough for theType. The byte result is nonzero only when
     * the conversion loses nothing.
     */
    byte CFNumberGetValue(CFNumber number, NativeLong theType, Pointer valuePtr);

    // ================ CFBoolean
    NativeLong CFBooleanGetTypeID();
    byte CFBooleanGetValue(CFBoolean bool);

    // ================ CFType

    void CFRelease(CFType cf);
    void CFShow(CFType cf);

    byte CFEqual(CFType cf1, CFType cf2);

    CFString CFCopyDescription(CFType cf);
    NativeLong CFHash(CFType cf);

    CFType CFRetain(CFType cf);
    NativeLong CFGetRetainCount(CFType cf);
    /**
     * CFTypeCaster compares this id with the per-type id functions below to pick a wrapper class.
     */
    NativeLong CFGetTypeID(CFType cf);

    /* all registered external type id's */

    NativeLong CFAllocatorGetTypeID();
    NativeLong CFDataGetTypeID();
    NativeLong CFDictionaryGetTypeID();
    NativeLong CFNumberGetTypeID();
    NativeLong CFRunLoopGetTypeID();
    NativeLong CFRunLoopSourceGetTypeID();

    NativeLong CFStringGetTypeID();
    NativeLong CFURLGetTypeID();

    // ================ CFURL

    CFURL CFURLCreateWithString(
            CFAllocator allocator,
            CFString urlString,
            /*nullable opt.*/ CFURL baseURL);

    CFURL CFURLCreateWithBytes(CFAllocator allocator, byte[] bytes, CFIndex length, int encoding, CFURL baseURL);
    CFURL CFURLCreateFromFileSystemRepresentation(CFAllocator allocator, Pointer buffer, CFIndex bufLen, boolean isDirectory);

    void CFShowStr (CFString str);

    /**
     * error may be a NULL pointer when the caller does not want error details, and the caller owns
     * the returned data.
     */
    CFData CFPropertyListCreateData(CFAllocator allocator, CFPropertyList propertyList, int format, long options, Pointer error);

    byte CFPropertyListIsValid(CFPropertyList cf, int format);

    // ================ CF Data

    CFData CFDataCreate(CFAllocator allocator, Pointer bytes, NativeLong length);
    void CFDataGetBytes(CFData data, Structure.ByValue range, byte[] buffer);
    Pointer CFDataGetBytePtr(CFData data);
    NativeLong CFDataGetLength(CFData data);

    // ---- extensions

    int CFStringGetSystemEncoding();
    byte CFStringGetFileSystemRepresentation(CFString string, Pointer buffer, CFIndex maxBufLen);
    CFIndex CFStringGetMaximumSizeOfFileSystemRepresentation(CFString string);

    /* ============== NSURL category ============== */

    CFString CFURLGetString(CFURL url);
    CFString CFURLCopyPath(CFURL url);
    /**
     * A nonzero resolveAgainstBase makes the path absolute against any base URL. The byte result
     * is zero when the buffer is too small.
     */
    byte CFURLGetFileSystemRepresentation(CFURL url, byte resolveAgainstBase,
            Pointer buffer, NativeLong maxBufLen);
    CFString CFURLCopyFileSystemPath(CFURL url, int fsStyle /* 0 = posix */);


    /* ============== CFUUID ============== */
    NativeLong CFUUIDGetTypeID();

    /**
     * The sixteen UUID bytes, returned by value.
     */
    public static class CFUUIDBytes extends Structure implements Structure.ByValue {
        /**
         * Sixteen bytes inline, matching the C struct, which lets CFUUIDGetUUIDBytes return it by
         * value.
         */
        public byte[] bytes = new byte[16];

        /**
         * JNA lays out the native fields in this order, so the single name must match the field.
         */
        protected List<String> getFieldOrder() {
            return Arrays.asList("bytes");
        }
    }

    CFUUIDBytes CFUUIDGetUUIDBytes(CFUUID uuid);

    CFString CFUUIDCreateString(CFAllocator alloc, CFUUID uuid);

    double CFAbsoluteTimeGetCurrent();

    /**
     * A NULL callBacks pointer means the array neither retains nor releases its values, so they
     * must outlive it.
     */
    CFArray CFArrayCreate(CFAllocator allocator, Pointer[] values, CFIndex numValues, Pointer callBacks);
    CFIndex CFArrayGetCount(CFArray array);
    /**
     * idx must lie in [0, CFArrayGetCount). The returned value is borrowed, not retained.
     */
    Pointer CFArrayGetValueAtIndex(CFArray array, CFIndex idx);
    NativeLong CFArrayGetTypeID();

}
