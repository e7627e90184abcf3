/*
 * Wraps a CoreFoundation string reference and converts between it and Java strings through the
 * CoreFoundation JNA binding. Java strings go in as UTF-16 code units. Reading back uses the
 * string's internal UTF-16 buffer when CoreFoundation exposes one and otherwise copies the
 * characters out, while getCString converts to a byte encoding chosen by the caller. The length
 * used by both readers comes from CFStringGetLength on the wrapped pointer.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.NSString;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CFString extends CFPropertyList {

    public CFString() {

    }

    public CFString(Pointer pointer) {
        super(pointer);
    }

    @SuppressWarnings("unused")
    public static CFString create(NSString nsString) {
        return new CFString(nsString.getPointer());
    }

    /**
     * Passes the Java UTF-16 code units and their count, so a surrogate pair counts as two; under
     * the Create rule the caller owns the new string.
     */
    public static CFString create(String input) {
        return CoreFoundation.INSTANCE.CFStringCreateWithCharacters(CFAllocator.DEFAULT, input.toCharArray(), new NativeLong(input.length()));
    }

    /**
     * Null-safe reader: a null wrapper or one around a NULL pointer yields null, so get() is never
     * reached for either.
     */
    public static String string(CFString cfString) {
        final String value;
        if (cfString == null || Pointer.NULL == cfString.getPointer()) {
            value = null;
        } else {
            value = cfString.get();
        }
        return value;
    }

    @SuppressWarnings("unused")
    public CFString subString(int location, int length) {
        final CFRange cfRange = new CFRange(location, length);
        return CoreFoundation.INSTANCE.CFStringCreateWithSubstring(CFAllocator.DEFAULT, this, cfRange);
    }

    @SuppressWarnings("unused")
    public String getCString(int stringEncoding) {
        // Buffer is sized by the worst-case byte count for the encoding plus the terminating NUL,
        // so the conversion has room.
        CFIndex length = CoreFoundation.INSTANCE.CFStringGetMaximumSizeForEncoding(CFIndex.valueOf(length()), stringEncoding);
        int l = length.intValue() + 1;
        Memory cString = new Memory(l);
        // Zeroed first, so a failed conversion reads back as an empty string.
        cString.clear();

        CoreFoundation.INSTANCE.CFStringGetCString(this, cString, CFIndex.valueOf(l), stringEncoding);

        // copy up to the terminating NUL byte
        byte[] bytes = cString.getByteArray(0, (int) cString.indexOf(0, (byte) 0));
        // The bytes are decoded with the platform default charset, not with stringEncoding.
        return new String(bytes);
    }

    @Override
    public String get() {

        // Non-null only when CoreFoundation holds the text as one contiguous UTF-16 buffer; the
        // pointer is borrowed and needs no release.
        Pointer ptr = CoreFoundation.INSTANCE.CFStringGetCharactersPtr(this);
        long chars = length();

        String value;
        if (ptr != null) {
            // Each UTF-16 unit is two bytes in native byte order, so a 3-char string reads 6 bytes
            // and decodes with the matching UTF-16 variant.
            value = new String(ptr.getByteArray(0, (int) chars*2), ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
        } else {
            char[] chars2 = new char[(int) chars];

            logger.debug("Reading {} chars from {}", chars, getPointer());
            // Fallback copies the whole range from 0 to length into a char array sized to match.
            CoreFoundation.INSTANCE.CFStringGetCharacters(this, new CFRange(0, chars), chars2);
            value = new String(chars2);
        }

        return value;
    }

    public long length() {
        return CoreFoundation.INSTANCE.CFStringGetLength(this).longValue();
    }

    public static long getCFStringTypeID() {
        return CoreFoundation.INSTANCE.CFStringGetTypeID().longValue();
    }
}
