/*
 * Typed handle for an OpenCL event that holds a native address through TypedPointer. The private
 * constructor keeps Java code outside this class from building one from a raw address.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Platform;
import de.lanteno.jni.TypedPointer;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class cl_event extends TypedPointer<cl_event> {

    private cl_event(long address) {
        super(address, cl_event.class);
    }
}
