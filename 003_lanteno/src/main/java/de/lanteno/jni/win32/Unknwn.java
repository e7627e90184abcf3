/*
 * Gives the COM wrapper classes a common Struct base whose peer is an interface pointer, plus the
 * one native call that drops a reference.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "Unknwn.h")
public class Unknwn extends Library {

	private static native long IUnknown_Release(Pointer<IUnknown> self);

	@PlatformTarget(name = "Unknwn.h")
	public static class IUnknown<U extends Struct<U>> extends Struct<U> {

		protected IUnknown(long peer) {
			super(peer);
		}

		public long Release() {
			return IUnknown_Release((Pointer<IUnknown>) (Pointer) ptr);
		}

		/**
		 * Skips null wrappers and zero peers. It always returns null, so callers can write x =
		 * SafeRelease(x).
		 */
		public static <U extends IUnknown<U>> U SafeRelease(U value) {
			if (value != null && value.ptr.getPeer() != 0) {
				IUnknown_Release((Pointer<IUnknown>) (Pointer) value.ptr);
			}
			return null;
		}
	}
}
