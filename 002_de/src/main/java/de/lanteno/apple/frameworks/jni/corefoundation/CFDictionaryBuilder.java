/*
 * Collects string-keyed entries in a LinkedHashMap, so a repeated key keeps its first position but
 * its last value. It then copies them into two native pointer arrays and creates an immutable
 * CFDictionary from them. The result is wrapped as an owning CFDictionaryMap.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CFDictionaryBuilder {

	private Map<CFStringRef, CFTypeRef<?>> entries = new LinkedHashMap<CFStringRef, CFTypeRef<?>>();
	
	public CFDictionaryBuilder() {
	}

	public CFDictionaryBuilder put(CFStringRef key, CFTypeRef value) {
		entries.put(key, value);
		return this;
	}

	public CFDictionaryMap build() {
		// Copying into a list gives indexed access, so keys[i] and values[i] stay paired.
		List<Map.Entry<CFStringRef, CFTypeRef<?>>> eee = Lists.newArrayList(entries.entrySet());
		
		Pointer<CFStringRef> keys = STDLib.allocateZeroed(eee.size(), Pointer.SIZEOF).asPointer(CFStringRef.class).gc();
		Pointer<CFTypeRef> values = STDLib.allocateZeroed(eee.size(), Pointer.SIZEOF).asPointer(CFTypeRef.class).gc();
		for (int i = 0; i < eee.size(); i++) {
			keys.set(i, eee.get(i).getKey());
			values.set(i, eee.get(i).getValue());
		}
		
		// A null allocator selects the CoreFoundation default allocator.
		CFDictionaryRef dict = CFDictionary.CFDictionaryCreate(null,
				keys,
				values,
				eee.size(),
				CFDictionary.keyCallBacks, CFDictionary.valueCallBacks);
		
		return new CFDictionaryMap(dict, true);
	}
	
}
