/*
 * Presents a CFDictionary as a java.util.Map through AbstractMap, so lookups, size and iteration
 * all go through CFDictionaryEntrySet. put is not overridden, so it is unsupported. The factories
 * either build new owning dictionaries or wrap an existing one, where ownsDict decides whether
 * gc() is called on the reference.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;

import java.util.AbstractMap;
import java.util.Set;

public class CFDictionaryMap extends AbstractMap<CFStringRef, CFTypeRef<?>> {

	public static <T extends CFTypeRef<T>> CFDictionaryMap of(CFStringRef key, CFTypeRef<T> value) {
		CFDictionaryBuilder builder = new CFDictionaryBuilder();
		builder.put(key, value);
		return builder.build();
	}

	public static CFDictionaryMap copyOf(CFDictionaryMap translations2) {
		// CFDictionaryCreateCopy returns a new dictionary that the caller owns, hence ownership is
		// true.
		CFDictionaryRef content = CFDictionary.CFDictionaryCreateCopy(null, translations2.dict);
		return new CFDictionaryMap(content, true);
	}
	
	public static CFDictionaryMap wrap(CFDictionaryRef d, boolean ownsDict) {
		return new CFDictionaryMap(d, ownsDict);
	}

	public final CFDictionaryRef dict;

	public CFDictionaryMap() {
		// Creates an empty dictionary from null key and value arrays with a count of 0.
		dict = CFDictionary.CFDictionaryCreate(null, null, null, 0, CFDictionary.keyCallBacks, CFDictionary.valueCallBacks);
		dict.gc();
	}
	
	CFDictionaryMap(CFDictionaryRef d, boolean ownsDict) {
		dict = d;
		if (ownsDict) {
			dict.gc();
		}
	}

	@Override
	public Set<Entry<CFStringRef, CFTypeRef<?>>> entrySet() {
		return new CFDictionaryEntrySet(dict);
	}

}
