/*
 * Wraps a native CoreFoundation string and converts it to and from Java strings through the JNA
 * binding. Java text enters through create, which passes its UTF-16 chars to the native
 * constructor. It leaves through get, which reads the native UTF-16 buffer directly when one is
 * exposed and otherwise copies the characters out. getCString instead yields bytes produced in a
 * chosen native encoding.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.NSString;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CFString extends CFPropertyList   {

    /** Encoding values passed to the CoreFoundation string functions. */
    public interface CFStringConstants {
        public static final int DEFAULT_FLAGS = 1536;
        public static final int UNICODE_FLAGS = 134217984;
        public static final int UTF16_ENCODING = 256;
    }

    public CFString() {
    }


    public CFString(Pointer zero) {
        super(zero);
    }

    public static CFString create(NSString nsString) {
        return new CFString(nsString.getPointer());
    }

    /**
     * str.length() counts UTF-16 units, the same units toCharArray yields, so a surrogate pair
     * counts as two characters. The result comes from a Create function, so the caller owns it and
     * must release it.
     */
    public static CFString create(String str) {
        return CoreFoundation.INSTANCE.CFStringCreateWithCharacters(CFAllocator.DEFAULT,
                str.toCharArray(), new NativeLong(str.length()));
    }

    /**
     * Both a null wrapper and a wrapper over a NULL pointer give null before any native call is
     * made.
     */
    public static String string(CFString cfStr) {
        if (cfStr == null || Pointer.NULL == cfStr.getPointer()){
            return null;
        }
        return cfStr.get();
    }

    public CFString subString(int from, int length) {
        CFRange stringRange = new CFRange(from, length);
        return CoreFoundation.INSTANCE.CFStringCreateWithSubstring(
                CFAllocator.DEFAULT, this, stringRange
        );
    }

    public String getCString(int encoding) {

        // the maximum size excludes the terminating NUL byte written by CFStringGetCString
        int maxSize = CoreFoundation.INSTANCE.CFStringGetMaximumSizeForEncoding(CFIndex.valueOf(length()), encoding).intValue() + 1;
        Memory buffer = new Memory(maxSize);
        // Zeroed first, so a failed conversion reads back as an empty string.
        buffer.clear();
        CoreFoundation.INSTANCE.CFStringGetCString(this, buffer, CFIndex.valueOf(maxSize), encoding);
        // Only the bytes before the first NUL become the result, and they are decoded with the
        // JVM's default charset.
        byte[] bytes = buffer.getByteArray(0, (int)buffer.indexOf(0, (byte)0));
        return new String(bytes);
    }

    @Override
    public String get() {
        Pointer charsPtr = CoreFoundation.INSTANCE.CFStringGetCharactersPtr(this);
        long length = length();

        if(charsPtr != null) {
            // Each UniChar is two bytes in native byte order, so a length of 3 reads 6 bytes,
            // decoded with the UTF-16 variant that matches the platform.
            byte[] array = charsPtr.getByteArray(0, 2 * (int)length);

            Charset charset = (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
                    ? StandardCharsets.UTF_16LE
                    : StandardCharsets.UTF_16BE;

            return new String(array, charset);
        } else {
            char[] chars = new char[(int) length];
            logger.debug("Reading {} chars from {}", length, getPointer());
            CoreFoundation.INSTANCE.CFStringGetCharacters(this, new CFRange(0, length), chars);
            return new String(chars);
        }


    }

    public long length() {
        NativeLong n = CoreFoundation.INSTANCE.CFStringGetLength(this);
        return n.longValue();
    }

    public static long getCFStringTypeID() {
        return CoreFoundation.INSTANCE.CFStringGetTypeID().longValue();
    }
}
