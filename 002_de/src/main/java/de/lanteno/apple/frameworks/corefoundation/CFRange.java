package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * A range is like the bounds of a substring: a part of a sequence 
 * (ie an array, a string, ...) with a starting point and a length.
 */
public class CFRange extends Structure implements Structure.ByValue {
	
	/**
	 * NativeLong matches the platform width of the native index type.
	 */
	public NativeLong location = new NativeLong();
	public NativeLong length = new NativeLong();
	
	public CFRange() {
	}
	
	public CFRange(long location, long length) {
		this.location = new NativeLong(location);
		this.length = new NativeLong(length);
	}
	
	/**
	 * location must come before length to match the native struct.
	 */
	protected List getFieldOrder() {
	    return Arrays.asList("location", "length");
	}

	/**
	 * Use this subclass where the native call takes a pointer to a range instead of the range
	 * itself.
	 */
	public static class ByReference extends CFRange implements Structure.ByReference {
		
		public ByReference() {
		}
		
		public ByReference(long location, long length) {
			super(location, length);
		}
		
	}
	
}
