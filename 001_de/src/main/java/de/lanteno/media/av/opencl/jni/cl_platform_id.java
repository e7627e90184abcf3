package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Platform;
import de.lanteno.jni.TypedPointer;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class cl_platform_id extends TypedPointer<cl_platform_id> {

    // Package-private, so outside code cannot wrap an arbitrary address as a platform id; CL creates them from the binding's ids.
    cl_platform_id(long address) {
        super(address, cl_platform_id.class);
    }

}
