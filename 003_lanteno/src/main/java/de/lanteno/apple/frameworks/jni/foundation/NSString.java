/*
 * Converts between Java strings and Foundation strings by copying UTF-16 code units through native
 * buffers: string reads the length, fills a ShortPointer via getCharacters_range and builds a Java
 * String, while nsString writes a Java string's chars into a buffer and hands it to
 * stringWithCharacters_length. Temporary native memory is freed in finally blocks.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import com.google.common.base.Preconditions;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.ShortPointer;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSString extends NSObject {

    private NSString(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public static String string(NSString nsString) {
        Preconditions.checkNotNull(nsString);
        int length = nsString.length();
        // Returns early for an empty string, so no range or buffer is allocated.
        if (length == 0) {
            return "";
        }

        NSRange range = STDLib.allocate(NSRange.class).get();
        // Length counts UTF-16 units, so text holding one surrogate pair and one other char has
        // length 3 and needs three shorts.
        ShortPointer buffer = ShortPointer.allocateArray(length);

        try {
            range.location(0);
            range.length(length);
            nsString.getCharacters_range(buffer, range);
            char[] dest = new char[length];
            dest = buffer.readChars(dest);
            return new String(dest);
        }
        finally {
            // Frees the buffer and the range whether copying succeeds or throws.
            STDLib.release(buffer);
            STDLib.freeStruct(range);
        }
    }

    public static NSString nsString(String javaString) {
        Preconditions.checkNotNull(javaString);
        ShortPointer chars = ShortPointer.allocateArray(javaString.length());
        chars.writeChars(javaString.toCharArray());

        try {
            return stringWithCharacters_length(chars, javaString.length());
        }
        finally {
            STDLib.release(chars);
        }
    }

    public native boolean isEqualToString(NSString string);

    private static native NSString stringWithCharacters_length(
            @NativeAlias(name = "const unichar*") ShortPointer chars,
            @NativeAlias(name = "NSUInteger") int length
    );


    private native int length();

    private native void getCharacters_range(@NativeAlias(name = "unichar*") ShortPointer buffer, NSRange range);
}
