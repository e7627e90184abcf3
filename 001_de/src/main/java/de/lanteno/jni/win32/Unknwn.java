package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;

@Header(file = "Unknwn.h")
public class Unknwn extends Library {
	/**
	 * Returns the interface's new reference count, widened to long.
	 */
	static native long IUnknown_Release(Pointer<Unknwn$IUnknown> This);
}
