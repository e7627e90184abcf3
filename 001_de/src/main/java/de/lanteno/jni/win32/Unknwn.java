package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@Header(file = "Unknwn.h")
public class Unknwn extends Library {
	/**
	 * Returns the interface's new reference count, widened to long.
	 */
	static native long IUnknown_Release(Pointer<IUnknown> This);

    @Header(file = "Unknwn.h")
    public static class IUnknown<U extends Struct<U>> extends Struct<U> {

    	protected IUnknown(long peer) {
    		super(peer);
    	}

    	/**
    	 * <p>Decrements the reference count for an interface on an object.</p>
    	 *
    	 * @return The method returns the new reference count. This value is intended to be used only for test purposes.
    	 */
    	public long Release() {
    		// The double cast goes through the raw Pointer type so the call fits the native signature.
    		return Unknwn.IUnknown_Release((Pointer<IUnknown>) (Pointer) this.ptr);
    	}

    	/**
    	 * Null objects and zero peers are skipped. It always returns null, so callers can write x =
    	 * SafeRelease(x).
    	 */
    	public static <U extends IUnknown<U>> U SafeRelease(U o) {
    		if (o != null) {
    			if (o.ptr.getPeer() != 0) {
    				Unknwn.IUnknown_Release((Pointer<IUnknown>) (Pointer) o.ptr);
    			}
    		}
    		return null;
    	}
    }
}
