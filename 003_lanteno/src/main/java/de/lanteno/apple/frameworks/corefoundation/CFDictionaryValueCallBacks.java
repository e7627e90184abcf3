/*
 * Mirrors the native value callback table as a JNA structure passed by pointer: a version number
 * followed by retain, release, description and equality function pointers, with no hash slot,
 * unlike the key table.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryCopyDescriptionCallBack;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryEqualCallBack;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryReleaseCallBack;
import de.lanteno.apple.frameworks.corefoundation.CoreFoundation.CFDictionaryRetainCallBack;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("serial")
public class CFDictionaryValueCallBacks extends Structure
    implements Structure.ByReference {
	
	/**
	 * Kept at zero, the version Core Foundation expects for this table.
	 */
	public NativeLong version = new NativeLong(0);
	public CFDictionaryRetainCallBack retain;
	public CFDictionaryReleaseCallBack release;
	public CFDictionaryCopyDescriptionCallBack copyDescription;
	public CFDictionaryEqualCallBack equal;
	
	public CFDictionaryValueCallBacks() {}

	public CFDictionaryValueCallBacks(Pointer p) {
		super(p);
	}
	
	public CFDictionaryValueCallBacks(	CFDictionaryRetainCallBack retain,
										CFDictionaryReleaseCallBack release,
										CFDictionaryCopyDescriptionCallBack copyDescription,
										CFDictionaryEqualCallBack equal) {
		this.retain = retain;
		this.release = release;
		this.copyDescription = copyDescription;
		this.equal = equal;
	}
	
	/**
	 * Field names in native layout order; the four callbacks must follow the version in exactly
	 * this sequence.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
	    return Arrays.asList(new String[] {
	    		"version","retain","release","copyDescription","equal"           
	    });
	}
}
