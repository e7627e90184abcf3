/*
 * Typed Java handle for an OpenCL memory object; unlike the other handles, its constructor is
 * public, and cast() rewraps any Pointer's address as a cl_mem.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Pointer;
import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.TypedPointer;

@PlatformTargets(targets = {
        @PlatformTarget(platform = Platform.MacOS, name = "OpenCL/opencl.h"),
        @PlatformTarget(platform = Platform.Windows, name = "CL/cl.h"),
        @PlatformTarget(platform = Platform.Linux, name = "CL/opencl.h")
})
public class cl_mem extends TypedPointer<cl_mem> {
    public cl_mem(long peer) {
        super(peer, cl_mem.class);
    }

    // Copies only the peer address, so the new handle and the argument refer to the same native
    // object.
    public static cl_mem cast(Pointer<?> pointer) {
        return new cl_mem(pointer.getPeer());
    }
}
