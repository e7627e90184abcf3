/*
 * Loads the native library and exposes the call that returns the system default GPU device, from
 * which queues, buffers and textures are then created.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "Metal/Metal.h")
public class Metal extends Library {

    static {
        loadLibraries(Metal.class);
    }

    public static native MTLDevice MTLCreateSystemDefaultDevice();

}
