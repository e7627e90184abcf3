/*
 * Loads the native libraries for this class through Library.loadLibraries at most once. Concurrent
 * callers race on compareAndSet, and only the winner loads.
 */
package de.lanteno.apple.frameworks.jni;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;

import java.util.concurrent.atomic.AtomicBoolean;

@NativeLibrary2(name="AppleFrameworks")
public class AppleFrameworksLoader
{
	private static AtomicBoolean initialized = new AtomicBoolean();

	public static void load() {
		if (initialized.compareAndSet(false, true)) {
			Library.loadLibraries(AppleFrameworksLoader.class);
		}
	}
}
