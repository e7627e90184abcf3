package de.lanteno.apple.frameworks.jni.corefoundation;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArray.CFArrayRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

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
		// The snapshot keeps the allocation size and the fill loop in step, even if add is called
		// later.
		List<CFTypeRef<?>> myRefs = Lists.newArrayList(this.refs);
		// One pointer-sized slot per element; for example, 3 refs take 3 * Pointer.SIZEOF bytes.
		Pointer<CFTypeRef> values = STDLib.allocateZeroed(myRefs.size(), Pointer.SIZEOF).asPointer(CFTypeRef.class).gc();
		for (int i = 0; i < myRefs.size(); i++) {
			values.set(i, myRefs.get(i));
		}
		
		CFArrayRef result = CFArray.CFArrayCreate(null,	values,	myRefs.size(), CFArray.callBacks);
		// true, because the array is created here.
		return new CFArrayList(result, true);
	}
	
}
