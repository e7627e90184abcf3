/*
 * Wraps Core Foundation boolean objects, exposing the shared true and false constants and
 * converting an instance to a Java Boolean.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;
import de.lanteno.apple.frameworks.util.GlobalVariable;

public class CFBoolean extends CFType {

	public static final GlobalVariable<CFBoolean> kCFBooleanTrue = 
			GlobalVariable.of("CoreFoundation", "kCFBooleanTrue", CFBoolean.class);
	public static final GlobalVariable<CFBoolean> kCFBooleanFalse = 
			GlobalVariable.of("CoreFoundation", "kCFBooleanFalse", CFBoolean.class);
	
    public static long getCFBooleanTypeID() {
        return CoreFoundation.INSTANCE.CFBooleanGetTypeID().longValue();
    }

    public CFBoolean() {
    }
    
    public CFBoolean(Pointer peer) {
    	super(peer);
    }
    
    @Override
    public Boolean get() {
    	// Any nonzero native result maps to Boolean.TRUE, zero to Boolean.FALSE.
    	return CoreFoundation.INSTANCE.CFBooleanGetValue(this) == 0 ? Boolean.FALSE : Boolean.TRUE;
    }
}
