/*
 * Represents one slot of a CFDictionaryIterator's snapshot of keys and values, found by its index
 * into the iterator's native arrays. Reads go to that snapshot. setValue writes through to the
 * dictionary only when it is mutable, and otherwise throws UnsupportedOperationException.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFMutableDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;

import java.util.Map;

class CFDictionaryEntry implements Map.Entry {

	final CFDictionaryIterator iterator;
	final int index;
	
	CFDictionaryEntry(CFDictionaryIterator iterator, int index) {
		this.iterator = iterator;
		this.index = index;
	}
	
	public CFStringRef readKey() {
		return iterator.keys.get(index);
	}

	public CFTypeRef<?> readValue() {
		CFTypeRef<?> e = iterator.values.get(index);
		// re-create the reference with the class matching its CF type id
		return CFTypeRef.create(CFBase.CFGetTypeID(e), e.getPeer());
	}

	public CFTypeRef<?> replaceValue(CFTypeRef<?> taxValue) {
		if (!(iterator.outer.dict instanceof CFMutableDictionaryRef)) {
			throw new UnsupportedOperationException();
		}
		// The old value comes from the snapshot taken when iteration began. It is returned without
		// the type-specific re-wrapping that readValue applies.
		CFTypeRef<?> old = iterator.values.get(index);
		CFDictionary.CFDictionaryReplaceValue((CFMutableDictionaryRef) iterator.outer.dict, iterator.keys.get(index), taxValue);
		return old;
	}

	@Override
	public Object setValue(Object value) {
		// A value that is not a CFTypeRef fails this cast with ClassCastException.
		return replaceValue((CFTypeRef<?>) value);
	}

	@Override
	public Object getValue() {
		return readValue();
	}

	@Override
	public Object getKey() {
		return readKey();
	}
}
