/*
 * Builds mutable Core Foundation strings, empty or copied from another string, and edits them in
 * place with chainable append and delete calls.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;

public class CFMutableString extends CFString {

    public static CFMutableString create(long capacity) {
        return CoreFoundation.INSTANCE.CFStringCreateMutable(
                CFAllocator.DEFAULT, new NativeLong(capacity));
    }

    public static CFMutableString create(long capacity, CFString str) {
        return CoreFoundation.INSTANCE.CFStringCreateMutableCopy(
                CFAllocator.DEFAULT, new NativeLong(capacity), str);
    }

    public CFMutableString append(CFString str) {
        CoreFoundation.INSTANCE.CFStringAppend(this, str);
        return this;
    }

    public CFMutableString append(String str) {
        // Passes UTF-16 code units, so the length is the Java char count, not the code point
        // count.
        CoreFoundation.INSTANCE.CFStringAppendCharacters(this,
                str.toCharArray(), new NativeLong(str.length()));
        return this;
    }

    public CFMutableString delete(int startIdx, int endIdx) {
        // Converts a half-open index pair to location and length: delete(2, 5) removes the
        // characters at indices 2, 3 and 4.
        CFRange range = new CFRange(startIdx, endIdx - startIdx);
        CoreFoundation.INSTANCE.CFStringDelete(this, range);
        return this;
    }
}
