/*
 * Java handle for a native PROPERTYKEY struct, held by its peer address.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Struct;

@Include(header = "Wtypes.h")
public class PROPERTYKEY extends Struct<PROPERTYKEY> {
	protected PROPERTYKEY(long peer) {
		super(peer);
	}
}
