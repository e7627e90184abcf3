/*
 * Wraps Objective-C string objects and converts between them and Java strings. Java text goes in
 * through create, which sends stringWithUTF8String: to the NSString class. Text comes out through
 * valueOf, which calls cStringUsingEncoding with encoding 0x4; that method then asks
 * lengthOfBytesUsingEncoding how many bytes to copy. stringWithFormat uses both directions around
 * a single format call.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.google.common.collect.Lists;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class NSString extends NSObject {

    /**
     * Reuses the CFString's pointer as the NSString's pointer without sending any message, relying
     * on both types naming the same native object.
     */
    public static NSString create(CFString cfString) {
        final Pointer pointer = cfString.getPointer();
        return new NSString(pointer);
    }

    public static NSString create(String value) {
        final Pointer pointer = INSTANCE.objc_getClass("NSString");
        final Selector selector = selector("stringWithUTF8String:");
        return ObjcMessenger.msgSend(NSString.class, pointer, selector, value);
    }

    public NSString() {
        super();
    }

    public NSString(Pointer p) {
        super(p);
    }

    public long length() {
        final Selector selector = selector("length");
        return ObjcMessenger.msgSend(long.class, this, selector).longValue();
    }

    /**
     * Fills bytes with at most mLength bytes in the given encoding. It returns false when the
     * string does not fit or cannot be converted.
     */
    public boolean getCString(byte[] bytes, long mLength, int value) {
        final Selector selector = selector("getCString:maxLength:encoding:");
        return ObjcMessenger.msgSend(Boolean.TYPE, this, selector, bytes, mLength, value).booleanValue();
    }

    public String cStringUsingEncoding(int value) {
        final Selector selector = selector("cStringUsingEncoding:");
        final Pointer pointer = ObjcMessenger.msgSend(Pointer.class, this, selector, value);
        // Copies exactly lengthOfBytesUsingEncoding bytes, which leaves out the NUL, then decodes
        // them as UTF-8 for encoding 0x4 and with the JVM default charset otherwise.
        return new String(pointer.getByteArray(0, (int) lengthOfBytesUsingEncoding(value)),
                value == 0x4 ? StandardCharsets.UTF_8 : Charset.defaultCharset());
    }

    public long lengthOfBytesUsingEncoding(int value) {
        final Selector selector = selector("lengthOfBytesUsingEncoding:");
        return ObjcMessenger.msgSend(long.class, this, selector, value).longValue();
    }

    public static String stringWithFormat(String pattern, Object... values) {
        final Pointer pointer = INSTANCE.objc_getClass("NSString");
        final Selector selector = selector("stringWithFormat:");
        // Lists.asList puts the pattern, converted to an NSString, ahead of the values, so all of
        // them go out as one argument array in the order the format expects.
        final List<Object> vararg = Lists.asList(NSString.create(pattern), values);
        final Object result = ObjcMessenger.msgSend(NSString.class, pointer, selector, vararg.toArray());
        return NSString.valueOf((NSString) result);
    }

    /**
     * A null wrapper gives null. Otherwise the text is read out in encoding 0x4.
     */
    public static String valueOf(NSString nsString) {
        if (nsString == null) {
            return null;
        }
        return nsString.cStringUsingEncoding(0x4);
    }

    /**
     * Returns a fresh out-parameter holder whose pointer stays null until a call writes into it.
     */
    public static Ref byReference() {
        return new Ref();
    }

    /**
     * Receives an NSString that a call returns through an out parameter.
     */
    public static class Ref extends PointerByReference {
    }
}
