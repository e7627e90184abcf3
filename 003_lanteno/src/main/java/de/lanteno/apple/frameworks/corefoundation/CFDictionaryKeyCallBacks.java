/*
 * Mirrors the native key callback table as a JNA structure passed by pointer, holding a version
 * number and five function pointers used to retain, release, describe, compare and hash keys.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryCopyDescriptionCallBack;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryEqualCallBack;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryHashCallBack;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryReleaseCallBack;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryRetainCallBack;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("serial")
public class CFDictionaryKeyCallBacks extends Structure
    implements Structure.ByReference {

	/**
	 * Stays zero, the version value Core Foundation expects for this table.
	 */
	public NativeLong version = new NativeLong(0);
	public CFDictionaryRetainCallBack retain;
	public CFDictionaryReleaseCallBack release;
	public CFDictionaryCopyDescriptionCallBack copyDescription;
	public CFDictionaryEqualCallBack equal;
	public CFDictionaryHashCallBack hash;
	
	public CFDictionaryKeyCallBacks() {	}
	
	/**
	 * Maps the structure onto existing native memory at p.
	 */
	public CFDictionaryKeyCallBacks(Pointer p) {
		super(p);
	}

	public CFDictionaryKeyCallBacks(CFDictionaryRetainCallBack retain,
			CFDictionaryReleaseCallBack release,
			CFDictionaryCopyDescriptionCallBack copyDescription,
			CFDictionaryEqualCallBack equal, CFDictionaryHashCallBack hash) {
		this.retain = retain;
		this.release = release;
		this.copyDescription = copyDescription;
		this.equal = equal;
		this.hash = hash;
	}

	/**
	 * The listed order must match the native field layout exactly; a reordered or missing name
	 * shifts every following function pointer.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
	    return Arrays.asList(new String[] {
	    		"version","retain","release","copyDescription","equal","hash"         
	    });
	}
}
