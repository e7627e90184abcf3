/*
 * Wraps a CFMutableDictionary as a java.util.Map whose put writes straight to the native
 * dictionary, while reads and iteration go through CFDictionaryEntrySet. The constructors and
 * factories either create a new dictionary owned by this map or wrap one, with ownsDict deciding
 * whether gc() is called on it.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFMutableDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;

import java.util.AbstractMap;
import java.util.Set;

public class CFMutableDictionaryMap extends AbstractMap {

	public static CFMutableDictionaryMap copyOf(CFDictionaryMap translations2) {
		CFMutableDictionaryRef d = CFDictionary.CFDictionaryCreateMutableCopy(null, 0, translations2.dict);
		return new CFMutableDictionaryMap(d, true);
	}

	public static CFMutableDictionaryMap wrap(CFMutableDictionaryRef d, boolean ownsDict) {
		return new CFMutableDictionaryMap(d, ownsDict);
	}

	public final CFMutableDictionaryRef dict;

	public CFMutableDictionaryMap() {
		// Capacity 0 lets the new mutable dictionary grow without limit.
		this(CFDictionary.CFDictionaryCreateMutable(null, 0, CFDictionary.keyCallBacks, CFDictionary.valueCallBacks), true);
	}

	CFMutableDictionaryMap(CFMutableDictionaryRef d, boolean ownsDict) {
		dict = d;
		if (ownsDict) {
			dict.gc();
		}
	}

	public CFTypeRef<?> putValue(CFStringRef key, CFTypeRef<?> value) {
		// AbstractMap.get scans the entry set comparing keys with equals, so reading the previous
		// value costs a full pass. It yields null when the key is absent.
		CFTypeRef<?> old = (CFTypeRef<?>) get(key);
		// Adds the pair, or replaces the value when the key already exists.
		CFDictionary.CFDictionarySetValue(dict, key, value);
		return old;
	}

	@Override
	public Set<Entry<CFStringRef, CFTypeRef<?>>> entrySet() {
		return new CFDictionaryEntrySet(dict);
	}

	@Override
	public Object put(Object key, Object value) {
		return putValue((CFStringRef) key, (CFTypeRef<?>) value);
	}

}
