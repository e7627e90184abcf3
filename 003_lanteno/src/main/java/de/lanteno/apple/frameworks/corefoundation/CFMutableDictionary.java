/*
 * Wraps mutable Core Foundation dictionaries created with the retaining callback tables, and
 * offers setters that box Java longs, doubles and strings into Core Foundation objects before
 * storing them.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public class CFMutableDictionary extends CFDictionary {
    public CFMutableDictionary() {
    }

    public CFMutableDictionary(Pointer peer) {
        super(peer);
    }

    private void setValue(Pointer key, Pointer value) {
        CoreFoundation.INSTANCE.CFDictionarySetValue(this, key, value);
    }

    public void setValue(CFType key, CFType value) {
        setValue(key.getPointer(), value.getPointer());
    }

    public static CFMutableDictionary create(long capacity) {
        // A capacity of zero, as create() passes, means no size limit.
        return CoreFoundation.INSTANCE.CFDictionaryCreateMutable(
                CFAllocator.DEFAULT, new NativeLong(capacity),
                CFTypeDictionaryKeyCallBacks,
                CFTypeDictionaryValueCallBacks);
    }

    public static CFMutableDictionary create() {
        return create(0);
    }

    public void setValue(CFType key, long value) {
        CFNumber number = CFNumber.create(value);
        setValue(key, number);
        // The dictionary now holds its own retained reference, so releasing ours leaves it the
        // sole owner: count one after creation, two after insertion, one after this release.
        number.release();
    }

	public void setValue(CFType key, double value) {
        CFNumber number = CFNumber.create(value);
        setValue(key, number);
        number.release();
	}

	public void setValue(CFString key, String value) {
		CFString cfStringValue = CFString.create(value);
		setValue(key, cfStringValue);
		cfStringValue.release();
	}
}
