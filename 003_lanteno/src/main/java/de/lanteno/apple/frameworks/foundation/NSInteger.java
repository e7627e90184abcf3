package de.lanteno.apple.frameworks.foundation;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * Objective-C NSInteger: a signed integer as wide as the platform's native long, so that JNA
 * passes it to objc_msgSend at the width the selector expects.
 */
public class NSInteger extends IntegerType {

	public NSInteger() {
		this(0);
	}

	public NSInteger(long value) {
		super(Native.LONG_SIZE, value);
	}
}
