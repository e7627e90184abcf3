package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Platform;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.TypedPointer;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class cl_command_queue extends TypedPointer<cl_command_queue> {

    // Private, so outside code cannot wrap an arbitrary address as a command queue; CL creates them.
    private cl_command_queue(long address) {
        super(address, cl_command_queue.class);
    }

    // Takes the peer address of any pointer without a type check; the caller must know that it
    // refers to a command queue.
    public static cl_command_queue cast(Pointer<?> pointer) {
        return new cl_command_queue(pointer.getPeer());
    }
}
