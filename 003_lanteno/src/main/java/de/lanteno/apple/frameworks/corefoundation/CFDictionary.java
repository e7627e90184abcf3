/*
 * Wraps Core Foundation dictionaries: reading entries by key, testing for keys, counting, creating
 * immutable ones from pointer arrays, and converting a whole dictionary into a Java map. The two
 * static callback tables make a dictionary retain, release, describe, compare and, for keys, hash
 * its entries by delegating to CFType wrappers around the raw pointers; mutable dictionaries are
 * created with these tables. Each stored entry is turned into a typed wrapper by CFTypeCaster
 * before its Java value is taken.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;
import java.util.Map;

public class CFDictionary extends CFPropertyList {

    /**
     * Held in static fields so the JNA callback objects stay strongly reachable for as long as
     * native dictionaries may call them.
     */
    public static final CFDictionaryValueCallBacks CFTypeDictionaryValueCallBacks = new CFDictionaryValueCallBacks(
            new CoreFoundation.CFDictionaryRetainCallBack() {
                @Override
                public Pointer retainValue(CFAllocator allocator, Pointer value) {
                    // Retains the value and returns the same pointer, so the dictionary owns one
                    // reference per stored entry.
                    return new CFType(value).retain().getPointer();
                }
            },
            new CoreFoundation.CFDictionaryReleaseCallBack() {
                @Override
                public void releaseValue(CFAllocator allocator, Pointer value) {
                    new CFType(value).release();
                }
            },
            new CoreFoundation.CFDictionaryCopyDescriptionCallBack() {
                @Override
                public CFString describe(Pointer value) {
                    return new CFType(value).copyDescription();
                }
            },
            new CoreFoundation.CFDictionaryEqualCallBack() {
                @Override
                public byte isEqual(Pointer val1, Pointer val2) {
                    // CFEqual's result byte is returned unchanged to the dictionary.
                    return CoreFoundation.INSTANCE.CFEqual(new CFType(val1),
                            new CFType(val2));
                }
            }
    );

    /**
     * Same delegation as the value table, plus a hash callback, which the dictionary needs to
     * place and look up keys.
     */
    public static final CFDictionaryKeyCallBacks CFTypeDictionaryKeyCallBacks = new CFDictionaryKeyCallBacks(
            new CoreFoundation.CFDictionaryRetainCallBack() {
                @Override
                public Pointer retainValue(CFAllocator allocator, Pointer value) {
                    return new CFType(value).retain().getPointer();
                }
            },
            new CoreFoundation.CFDictionaryReleaseCallBack() {
                @Override
                public void releaseValue(CFAllocator allocator, Pointer value) {
                    new CFType(value).release();
                }
            },
            new CoreFoundation.CFDictionaryCopyDescriptionCallBack() {
                @Override
                public CFString describe(Pointer value) {
                    return new CFType(value).copyDescription();
                }
            },
            new CoreFoundation.CFDictionaryEqualCallBack() {
                @Override
                public byte isEqual(Pointer val1, Pointer val2) {
                    return CoreFoundation.INSTANCE.CFEqual(new CFType(val1),
                            new CFType(val2));
                }
            },
            new CoreFoundation.CFDictionaryHashCallBack() {
                @Override
                public NativeLong hashKey(Pointer value) {
                    return new CFType(value).hash();
                }
            }
    );

    public CFDictionary() {
    }

    public CFDictionary(Pointer peer) {
        super(peer);
    }

    public long getElementCount() {
        return CoreFoundation.INSTANCE.CFDictionaryGetCount(this);
    }

    public CFType getValue(CFType key) {
        final Pointer value = CoreFoundation.INSTANCE.CFDictionaryGetValue(this,
                key.getPointer());
        return CFTypeCaster.fromPeer(value);
    }

    public Pointer getValue(Pointer key) {
        return CoreFoundation.INSTANCE.CFDictionaryGetValue(this,
                key);
    }

    public static long getCFDictionaryTypeID() {
        return CoreFoundation.INSTANCE.CFDictionaryGetTypeID().longValue();
    }

    @SuppressWarnings("unchecked")
	@Override
    public Map<Object,Object> get() {
        final Map<Object, Object> retval = new HashMap<Object, Object>();
        // Both arrays are sized from the current count so the native call can fill every key and
        // value slot.
        final int size = (int) getElementCount();
        final Pointer[] keys = new Pointer[size];
        final Pointer[] values = new Pointer[size];
        CoreFoundation.INSTANCE.CFDictionaryGetKeysAndValues(this, keys, values);
        for (int i = 0; i < size; i++) {
            final CFType key = CFTypeCaster.fromPeer(keys[i]);
            final CFType val = CFTypeCaster.fromPeer(values[i]);
            // Keys and values are stored as the Java objects their wrappers' get() returns, so two
            // native keys with equal Java values collapse into one map entry.
            retval.put(key.get(),val.get());
        }
        return retval;
    }

    public boolean containsKey(CFType key) {
        return CoreFoundation.INSTANCE.CFDictionaryContainsKey(this, key
                .getPointer()) != 0;
    }

    public static CFDictionary create(Pointer[] keys, Pointer[] values,
            int numValues) {
        // Null allocator and null callbacks: the immutable dictionary keeps the raw key and value
        // pointers without retaining them.
        return CoreFoundation.INSTANCE.CFDictionaryCreate(null, keys, values,
                new NativeLong(numValues), null, null);
    }

    public static CFDictionary emptyDict() {
        // Null arrays are acceptable only because the count is zero.
        return create(null, null, 0);
    }

    public static CFDictionary singleton(CFString key, CFType value) {
        // Built as a mutable dictionary with capacity one, whose callbacks retain both the key and
        // the value.
        CFMutableDictionary dict = CFMutableDictionary.create(1);
        dict.setValue(key, value);
        return dict;
    }

    public static class Ref extends PointerByReference {
        public CFDictionary cfDictionary() {
            return getValue() != null ? new CFDictionary(getValue()) : null;
        }
    }

    public static Ref byReference() {
        return new Ref();
    }

	/**
	 * Wraps the same native pointer without copying, so writes through the result change this
	 * dictionary.
	 */
	public CFMutableDictionary asMutable() {
		return new CFMutableDictionary(getPointer());
	}
}
