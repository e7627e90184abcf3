package de.lanteno.media.av.opencl.jni;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logger the OpenCL bindings share.
 */
final class OpenCLLog {
    static final Logger logger = LoggerFactory.getLogger("de.lanteno.media.av.opencl");

    private OpenCLLog() {
    }
}
