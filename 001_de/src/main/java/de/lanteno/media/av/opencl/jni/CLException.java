package de.lanteno.media.av.opencl.jni;

/**
 * Thrown by CL when an OpenCL call returns an error code; the message names the call and the code.
 */
public class CLException extends RuntimeException {

    public CLException(String message) {
        super(message);
    }
}
