/*
 * Binds the one MediaToolbox call that registers the professional video workflow format readers.
 * The static initializer loads the native library, and the public method then forwards to the
 * native call.
 */
package de.lanteno.apple.frameworks.jni.mediatoolbox;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name= "MediaToolbox/MTProfessionalVideoWorkflow.h")
public class MTProfessionalVideoWorkflow extends Library {

    static {
        // Runs once, when the class is first used, so the native symbol is bound before either
        // method is called.
        loadLibraries(MTProfessionalVideoWorkflow.class);
    }

    // the argument is not passed on to the native function
    public static void registerFormatReaders(final String[] cameraManufacturers) {
        MTRegisterProfessionalVideoWorkflowFormatReaders();
    }

    public static native void MTRegisterProfessionalVideoWorkflowFormatReaders();

}
