/*
 * Base wrapper for any CoreFoundation reference, sending retain, release, equality, hashing,
 * type-id and description queries to the native library on its own pointer. Subclasses override
 * get to turn the reference into a Java value, and toString embeds that value.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFType extends ID {

    /**
     * Named after the runtime subclass, so each subclass logs under its own class name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());


    public CFType() {

    }

    public CFType(Pointer peer) {
        super(peer);
        logger.trace("Instantiated cftype on peer {} <{}>", peer, this.getClass().getSimpleName());
    }

    public void debug() {
        CoreFoundation.INSTANCE.CFShow(this);
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " <" + super.toString() + "> "
            + "value=[" + get() + "]";
    }

    /**
     * Executes  a Release on the stored reference.
     * After calling this method you shouldn't try to use this type again.
     */
    public void release() {
        CoreFoundation.INSTANCE.CFRelease(this);
    }

    public boolean cfEqual(CFType other) {
        if(other == null) {
            return false;
        }
        // Any nonzero byte counts as equal, because CFEqual returns a C Boolean.
        byte cfValue = CoreFoundation.INSTANCE.CFEqual(this, other);
        return 0 != cfValue;
    }

    public long getTypeID() {
        return CoreFoundation.INSTANCE.CFGetTypeID(this).longValue();
    }

    public Object get() {
        return getPointer();
    }

    public CFString copyDescription() {
        return CoreFoundation.INSTANCE.CFCopyDescription(this);
    }

    /**
     * The result is typed as plain CFType whatever this object's subclass is, and
     * CFTypeCaster.cast can recover the concrete wrapper.
     */
    public CFType retain() {
        return CoreFoundation.INSTANCE.CFRetain(this);
    }

    public NativeLong hash() {
        return CoreFoundation.INSTANCE.CFHash(this);
    }

    public NativeLong retainCount() {
        return CoreFoundation.INSTANCE.CFGetRetainCount(this);
    }
}
