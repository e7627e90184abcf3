/*
 * Opaque handle to a native PROPERTYKEY at the peer address.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Struct;

@Include("Wtypes.h")
public class PROPERTYKEY extends Struct<PROPERTYKEY> {
	protected PROPERTYKEY(long peer) {
		super(peer);
	}
}
