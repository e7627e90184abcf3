/*
 * Typed handle for an OpenCL kernel that keeps its native address in TypedPointer. Only this class
 * can call the private constructor that wraps an address.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Platform;
import de.lanteno.jni.TypedPointer;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class cl_kernel extends TypedPointer<cl_kernel> {

    private cl_kernel(long address) {
        super(address, cl_kernel.class);
    }
}
