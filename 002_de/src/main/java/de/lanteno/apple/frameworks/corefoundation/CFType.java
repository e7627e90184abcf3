/*
 * Base wrapper around a native CoreFoundation pointer inherited from ID. Each method forwards this
 * pointer to a single CoreFoundation.INSTANCE call. get() returns the raw pointer, and subclasses
 * override it to return Java values, which toString then shows.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFType extends ID {

	/**
	 * Named after the runtime subclass, so messages show the concrete wrapper type.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	public CFType() {
	}
	
	public CFType(Pointer p) {
		super(p);
		logger.trace("Instantiated cftype on peer {} <{}>", p, this.getClass().getSimpleName());
	}

	public void debug() {
		CoreFoundation.INSTANCE.CFShow(this);
	}

	@Override
	public String toString() {

		// Calls get(), so a subclass's conversion runs as well; a CFString prints its text.
		return this.getClass().getName() + " <" + super.toString() + "> value=[" + this.get() + "]";
	}

	public void release() {
		CoreFoundation.INSTANCE.CFRelease(this);
	}

	public boolean cfEqual(CFType o) {
		// A null argument returns false without making a native call.
		if (null == o)
			return false;
		return 0 != CoreFoundation.INSTANCE.CFEqual(this, o);
	}

	public long getTypeID() {
		return CoreFoundation.INSTANCE.CFGetTypeID(this).longValue();
	}

	public Object get() {
		return this.getPointer();
	}
	
	public CFString copyDescription() {
		return CoreFoundation.INSTANCE.CFCopyDescription(this);
	}

	public CFType retain() {
		// Returns the wrapper that CFRetain produces, which the dictionary retain callbacks unwrap
		// back into a pointer.
		return CoreFoundation.INSTANCE.CFRetain(this);
	}

	public NativeLong hash() {
		return CoreFoundation.INSTANCE.CFHash(this);
	}

	public NativeLong retainCount() {
		return CoreFoundation.INSTANCE.CFGetRetainCount(this);
	}

}
