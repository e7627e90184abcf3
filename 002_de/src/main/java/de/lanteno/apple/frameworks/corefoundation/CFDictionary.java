/*
 * Wraps a native CoreFoundation dictionary. Two static callback tables let native code retain,
 * release, describe, compare and, for keys, hash entries by wrapping each raw pointer in a fresh
 * CFType and calling its methods. Lookups forward the key's pointer to CoreFoundation. get()
 * copies every entry into a Java HashMap by converting keys and values to plain Java objects.
 * create builds a dictionary through CFDictionaryCreate, while singleton builds one through
 * CFMutableDictionary.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;
import java.util.Map;

public class CFDictionary extends CFPropertyList {

    /**
     * Value callbacks have no hash slot, because values are compared but not hashed. Each callback
     * wraps the incoming pointer in a throwaway CFType and delegates to it.
     */
    public static final CFDictionaryValueCallBacks CFTypeDictionaryValueCallBacks = new CFDictionaryValueCallBacks(
            new CoreFoundation.CFDictionaryRetainCallBack() {

                @Override
                public Pointer retain( final CFAllocator allocator, final Pointer value ) {
                    // Returns the pointer held by the wrapper that CFRetain gives back.
                    return new CFType( value ).retain().getPointer();
                }
            },
            new CoreFoundation.CFDictionaryReleaseCallBack() {
                @Override
                public void release( final CFAllocator allocator, final Pointer value ) {
                    new CFType( value ).release();
                }
            },
            new CoreFoundation.CFDictionaryCopyDescriptionCallBack() {
                @Override
                public CFString copyDescription( final Pointer value ) {
                    return new CFType( value ).copyDescription();
                }
            },
            new CoreFoundation.CFDictionaryEqualCallBack() {
                @Override
                public byte equal( final Pointer value1, final Pointer value2 ) {
                    // Passes CFEqual's byte through unchanged; nonzero means equal.
                    return CoreFoundation.INSTANCE.CFEqual( new CFType( value1 ), new CFType( value2 ) );
                }
            }
    );

    /**
     * Key callbacks mirror the value table and add hash, which the dictionary needs to place and
     * find keys.
     */
    public static final CFDictionaryKeyCallBacks CFTypeDictionaryKeyCallBacks = new CFDictionaryKeyCallBacks(
            new CoreFoundation.CFDictionaryRetainCallBack() {

                @Override
                public Pointer retain( final CFAllocator allocator, final Pointer value ) {
                    return new CFType( value ).retain().getPointer();
                }
            },
            new CoreFoundation.CFDictionaryReleaseCallBack() {
                @Override
                public void release( final CFAllocator allocator, final Pointer value ) {
                    new CFType( value ).release();
                }
            },
            new CoreFoundation.CFDictionaryCopyDescriptionCallBack() {
                @Override
                public CFString copyDescription( final Pointer value ) {
                    return new CFType( value ).copyDescription();
                }
            },
            new CoreFoundation.CFDictionaryEqualCallBack() {
                @Override
                public byte equal( final Pointer value1, final Pointer value2 ) {
                    return CoreFoundation.INSTANCE.CFEqual( new CFType( value1 ), new CFType( value2 ) );
                }
            },
            new CoreFoundation.CFDictionaryHashCallBack() {
                @Override
                public NativeLong hash( final Pointer value ) {
                    // Delegates to CFHash, so keys that compare equal under CFEqual are expected
                    // to hash alike.
                    return new CFType( value ).hash();
                }
            }
    );

    public CFDictionary() {
    }

    public CFDictionary(final Pointer peer) {
        super(peer);
    }

    public long getElementCount() {
        return CoreFoundation.INSTANCE.CFDictionaryGetCount( this );
    }

    /**
     * The result is turned into a typed wrapper by CFObjectFactory.toCFType, whereas the Pointer
     * overload below returns the raw pointer.
     */
    public CFType getValue( CFType key ) {
        return CFObjectFactory.toCFType( CoreFoundation.INSTANCE.CFDictionaryGetValue( this, key.getPointer() ) );
    }

    public Pointer getValue(Pointer key) {
        return CoreFoundation.INSTANCE.CFDictionaryGetValue( this, key );
    }

    public static long getCFDictionaryTypeID() {
        return CoreFoundation.INSTANCE.CFDictionaryGetTypeID().longValue();
    }

    @Override
    public Map<Object, Object> get() {
        final Map<Object, Object> map = new HashMap<>();
        final int count = (int) getElementCount();
        final Pointer[] keys = new Pointer[count];
        final Pointer[] values = new Pointer[count];
        CoreFoundation.INSTANCE.CFDictionaryGetKeysAndValues( this, keys, values );
        for( int i = 0; i < count; i++ ) {
            final CFType key = CFObjectFactory.toCFType( keys[i] );
            final CFType value = CFObjectFactory.toCFType( values[i] );
            map.put( key.get(), value.get() );
        }
        return map;
    }

    public boolean containsKey( final CFType key ) {
        // A nonzero byte from CoreFoundation maps to true.
        return CoreFoundation.INSTANCE.CFDictionaryContainsKey( this, key.getPointer() ) != 0;
    }

    /**
     * k and v are parallel arrays of at least size entries. Both callback arguments are passed as
     * null.
     */
    public static CFDictionary create(Pointer[] k, Pointer[] v, int size) {
        return CoreFoundation.INSTANCE.CFDictionaryCreate(
                CFAllocator.DEFAULT, k, v, new NativeLong( size ), null, null
        );
    }

	public static CFDictionary emptyDict() {
		// Zero entries, so null key and value arrays are passed.
		return create(null, null, 0);
	}

	public static CFDictionary singleton(CFString key, CFType value) {
		// Capacity 1 fits the single entry. The mutable dictionary is returned under the immutable
		// type.
		final CFMutableDictionary dictionary = CFMutableDictionary.create(1L);
		dictionary.setValue(key, value);
		return dictionary;
	}

	public CFMutableDictionary asMutable() {
		// Wraps the same native pointer; no new native dictionary is created here.
		return new CFMutableDictionary(getPointer());
	}

	public static Ref byReference() {
		return new Ref();
	}

	public static class Ref extends PointerByReference {

		public CFDictionary cfDictionary() {
			// A null out-value gives null.
			return (this.getValue() != null) ? new CFDictionary( getValue() ) : null;
		}

	}

}
