/*
 * Exposes a CFDictionary as the entry set that AbstractMap needs. Each iterator call takes a fresh
 * snapshot of keys and values, and size asks CoreFoundation every time.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

class CFDictionaryEntrySet extends AbstractSet<Map.Entry<CFStringRef, CFTypeRef<?>>> {

	de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef dict;

	CFDictionaryEntrySet(CFDictionaryRef d) {
		dict = d;
	}
	
	@Override
	public Iterator<Map.Entry<CFStringRef, CFTypeRef<?>>> iterator() {
		return new CFDictionaryIterator(this);
	}

	@Override
	public int size() {
		long sizeL = CFDictionary.CFDictionaryGetCount(dict);
		int size = (int) sizeL;
		// A count above Integer.MAX_VALUE changes in the cast; for example, 2^31 becomes negative.
		// This check throws instead of returning it.
		if (size != sizeL) {
			throw new IllegalStateException("Too many entries");
		}
		return size;
	}

}
