/*
 * Builds entries through a CFDictionaryBuilder, then copies the immutable result into a new
 * mutable dictionary wrapped as an owning CFMutableDictionaryMap.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFMutableDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;

public class CFMutableDictionaryBuilder {

	private CFDictionaryBuilder builder = new CFDictionaryBuilder();

	public CFMutableDictionaryBuilder() {
	}

	public CFMutableDictionaryBuilder put(CFStringRef key, CFTypeRef<?> value) {
		builder.put(key, value);
		return this;
	}

	public CFMutableDictionaryMap build() {
		CFDictionaryMap build = builder.build();
		// A capacity of 0 places no size limit on the mutable copy.
		CFMutableDictionaryRef dict = CFDictionary.CFDictionaryCreateMutableCopy(null, 0, build.dict);
		return new CFMutableDictionaryMap(dict, true);
	}

}
