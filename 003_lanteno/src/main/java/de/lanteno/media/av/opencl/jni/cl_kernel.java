/*
 * Typed Java handle for an OpenCL kernel, storing its native address (peer) together with
 * cl_kernel.class through TypedPointer.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.TypedPointer;

@PlatformTargets(targets = {
        @PlatformTarget(platform = Platform.MacOS, name = "OpenCL/opencl.h"),
        @PlatformTarget(platform = Platform.Windows, name = "CL/cl.h"),
        @PlatformTarget(platform = Platform.Linux, name = "CL/opencl.h")
})
public class cl_kernel extends TypedPointer<cl_kernel> {
    // Private, so other Java classes cannot wrap an arbitrary address as a kernel.
    private cl_kernel(long peer) {
        super(peer, cl_kernel.class);
    }
}
