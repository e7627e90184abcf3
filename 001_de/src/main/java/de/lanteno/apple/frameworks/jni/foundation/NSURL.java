/*
 * Java peer of Foundation's NSURL, with native methods to build one from an NSString, read back
 * its absolute string and compare two URLs.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.Header;
import de.lanteno.jni.objc.NSObject;

@Header(
	value = "Foundation/Foundation.h"
)
public class NSURL extends NSObject {

	protected NSURL(long peer, boolean immutable) {
		super(peer, immutable);
	}

	public native NSString absoluteString(
	);

	public native boolean isEqual(
		NSURL url
	);

	public static native NSURL URLWithString(
		NSString url
	);

}
