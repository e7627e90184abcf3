/*
 * Exposes VideoToolbox's two no-argument calls that make the professional video workflow decoders
 * and encoders available, and registers the class with Library when it is first initialized.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Include;

@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTProfessionalVideoWorkflow.h")
public class VTProfessionalVideoWorkflow extends Library {

	static {
		Library.register(VTProfessionalVideoWorkflow.class);
	}

	public static native void VTRegisterProfessionalVideoWorkflowVideoDecoders();

	public static native void VTRegisterProfessionalVideoWorkflowVideoEncoders();

}
