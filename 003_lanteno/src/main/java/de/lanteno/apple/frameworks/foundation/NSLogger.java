package de.lanteno.apple.frameworks.foundation;

import com.sun.jna.Pointer;

/**
 * Thin wrapper around NSLog for Java callers.
 */
public class NSLogger {

	/**
	 * Logs the given object via NSLog, or prints "null" to stderr if it is null.
	 *
	 * @param aFormat the format string. It may contain a single format specifier (%@) that is substituted with the other parameter
	 *
	 * @param anNSObject A Foundation obj-C object that is printed
	 *
	 * */
	public static void log(final String aFormat, final NSObject anNSObject) {
		// A null object never reaches NSLog. Only the literal "null" goes to stderr, and the
		// format is ignored.
		if (anNSObject == null)
			System.err.println("null");
		else
			Foundation.INSTANCE.NSLog(NSString.create(aFormat).getPointer(), anNSObject.getPointer());
	}

	/**
	 * Logs the given object via NSLog, or prints "null" to stderr if it is null.
	 *
	 * @param aFormat the format string. It may contain a single format specifier (%@) that is substituted with the other parameter
	 *
	 * @param aPointer A Foundation obj-C object that is printed
	 *
	 * */
	public static void log(final String aFormat, final Pointer aPointer) {
		// Same rule as the NSObject variant, applied to a raw pointer.
		if (aPointer == null)
			System.err.println("null");
		else
			Foundation.INSTANCE.NSLog(NSString.create(aFormat).getPointer(), aPointer);
	}
}
