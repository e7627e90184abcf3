package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Platform;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.TypedPointer;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class cl_context extends TypedPointer<cl_context> {

    // Private, so outside code cannot wrap an arbitrary address as a context; CL creates them.
    private cl_context(long address) {
        super(address, cl_context.class);
    }

    // Takes the peer address of any pointer without a type check; the caller must know that it
    // refers to a context.
    public static cl_context cast(Pointer<?> pointer) {
        return new cl_context(pointer.getPeer());
    }
}
