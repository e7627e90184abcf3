/*
 * Collects CoreFoundation references in insertion order and turns them into a new CFArray. The
 * array comes back as a CFArrayList that releases it once the list is unreachable.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArray.CFArrayRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;

import java.util.LinkedList;
import java.util.List;

public class CFArrayBuilder {

	private List<CFTypeRef<?>> refs = new LinkedList<CFTypeRef<?>>();
	
	public CFArrayBuilder() {
	}

	public CFArrayBuilder add(CFTypeRef ref) {
		this.refs.add(ref);
		return this;
	}

	public CFArrayList build() {
		// A snapshot, so adds after this call do not change the array.
		CFArrayRef result = CFArray.create(Lists.newArrayList(this.refs));
		// Passing true hands ownership of the new array to the list, which registers its release
		// with the cleaner.
		return new CFArrayList(result, true);
	}
	
}
