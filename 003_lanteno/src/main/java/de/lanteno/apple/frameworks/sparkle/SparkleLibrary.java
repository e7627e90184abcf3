/*
 * Marker class whose annotation names the Sparkle framework for Library.loadLibraries.
 */
package de.lanteno.apple.frameworks.sparkle;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;

@NativeLibrary2(name = "Sparkle.framework")
public class SparkleLibrary extends Library {

}
