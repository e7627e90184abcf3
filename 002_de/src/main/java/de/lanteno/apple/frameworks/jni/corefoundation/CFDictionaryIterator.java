/*
 * Walks a dictionary by copying all its keys and values once, at construction, into two native
 * arrays sized from the entry set. It then hands out CFDictionaryEntry objects that index into
 * those arrays. Changes made to the dictionary afterwards are not seen by the walk, and remove
 * deletes from the dictionary only, not from the snapshot.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFMutableDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class CFDictionaryIterator implements Iterator {

	final CFDictionaryEntrySet outer;
	/**
	 * Index of the next entry to return; after n calls to next it equals n.
	 */
	int index;
	private int size;
	Pointer<CFStringRef> keys;
	Pointer<CFTypeRef> values;
	
	
	CFDictionaryIterator(CFDictionaryEntrySet outer) {
		this.outer = outer;
		// The size is read before allocating because the arrays hold exactly this many pointers
		// for CFDictionaryGetKeysAndValues to fill.
		this.size = outer.size();
		this.index = 0;
		
		this.keys = PPointer.allocate(size, CFStringRef.class).asPointer(CFStringRef.class).gc();
		this.values = PPointer.allocate(size, CFTypeRef.class).asPointer(CFTypeRef.class).gc();
		
		CFDictionary.CFDictionaryGetKeysAndValues(outer.dict, keys, values);
	}

	@Override
	public boolean hasNext() {
		return index < size;
	}

	public Map.Entry<CFStringRef, CFTypeRef<?>> nextEntry() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		int current = index++;
		return new CFDictionaryEntry(this, current);
	}

	@Override
	public void remove() {
		if (!(outer.dict instanceof CFMutableDictionaryRef)) {
			throw new UnsupportedOperationException();
		}
		// At index 0 no entry has been returned yet, so there is nothing to remove.
		if (index == 0) {
			throw new IllegalStateException();
		}
		// index already points past the entry last returned by next()
		CFDictionary.CFDictionaryRemoveValue((CFMutableDictionaryRef) outer.dict, keys.get(index - 1));
	}

	@Override
	public Object next() {
		return nextEntry();
	}
}
