package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

/**
 * The extended configuration interface can be used to query the SDK for the resource manager
 */
@SuppressWarnings("unused")
public class IBlackmagicRawConfigurationEx extends IUnknown {

	IBlackmagicRawConfigurationEx(long handle) {
		super(handle);
	}

	public IBlackmagicRawResourceManager getResourceManager() {
		// A zeroed pointer-sized slot receives the resource manager pointer. The slot is freed in
		// finally, after its value has been wrapped.
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			RawException.check(GetResourceManager(handle, out.getPeer()));
			return new IBlackmagicRawResourceManager(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetResourceManager(long handle, long /*IBlackmagicRawResourceManager **/ resourceManager);

}
