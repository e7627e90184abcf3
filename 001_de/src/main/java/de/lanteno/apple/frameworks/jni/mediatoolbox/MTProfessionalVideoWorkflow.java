/*
 * Binds the MediaToolbox call that registers the professional video workflow format readers,
 * behind a static wrapper that forwards to the native function.
 */
package de.lanteno.apple.frameworks.jni.mediatoolbox;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeLibrary;

@NativeLibrary(value = "AppleFrameworks")
@NativeHeader(value = "MediaToolbox/MTProfessionalVideoWorkflow.h")
public class MTProfessionalVideoWorkflow extends Library {
    static {
        // Runs once at class initialization, so it happens before either static method here can
        // run.
        load(MTProfessionalVideoWorkflow.class);
    }

    public static void registerFormatReaders(String[] codeNames) {
        MTRegisterProfessionalVideoWorkflowFormatReaders();
    }

    public static native void MTRegisterProfessionalVideoWorkflowFormatReaders();
}
