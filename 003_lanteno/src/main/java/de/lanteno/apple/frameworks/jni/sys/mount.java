/*
 * Turns a path string into UTF-8 bytes and passes them to the native statfs_flags, returning its
 * long result unchanged; the static block loads the native library before either method can run.
 */
package de.lanteno.apple.frameworks.jni.sys;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;

import java.nio.charset.StandardCharsets;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTargets(value = {@PlatformTarget(name = "sys/param.h"),
        @PlatformTarget(name = "sys/mount.h")})
public class mount extends Library {

    static {
        loadLibraries(mount.class);
    }

    // Equals 1,048,576, which is 2 to the 20th.
    public static final long mountFlagMask = 1024 * 1024;

    public static long findFrameworkExecutable(String absoluteFrameworkPath) {
        return statfs_flags(absoluteFrameworkPath.getBytes(StandardCharsets.UTF_8));
    }

    @NativeExport
    private static native long statfs_flags(byte[] utf8);

}
