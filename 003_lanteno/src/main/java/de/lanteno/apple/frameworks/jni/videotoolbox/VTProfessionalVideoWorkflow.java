package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.PlatformTarget;

/**
 * Registration of the professional video workflow encoders and decoders.
 */
@NativeLibrary("AppleFrameworks")
@PlatformTarget("VideoToolbox/VTProfessionalVideoWorkflow.h")
public class VTProfessionalVideoWorkflow extends Library {

    static {
        // Loads the native library during class initialisation, so it is bound before either
        // registration method is first called.
        loadLibraries(VTProfessionalVideoWorkflow.class);
    }

    /**
     * Register the professional video workflow video encoders supported by VideoToolbox.
     */
    public static native void VTRegisterProfessionalVideoWorkflowVideoEncoders();

    /**
     * Register the professional video workflow video decoders supported by VideoToolbox.
     */
    public static native void VTRegisterProfessionalVideoWorkflowVideoDecoders();
}
