/*
 * Static helpers for platform checks. Operating system and CPU architecture questions go through
 * OsInfo, and the Java runtime version, read once at class load, is compared against a required
 * version.
 */
package de.lanteno.platform;

import de.lanteno.base.Checks;
import de.lanteno.base.LineSeparators;

public class Platform {
    public static OsInfo osInfo = OsInfo.detect();

    public static String javaRuntimeVersion = System.getProperty("java.runtime.version");
    
    public static boolean isArm64() {
        if (OsInfo.arch == null) {
            return false;
        }
        // Any of three substrings matches, so an arch of "aarch64" or "arm64" both give true. A
        // null arch gives false.
        return OsInfo.arch.contains("aarch64") || OsInfo.arch.contains("arm64") || OsInfo.arch.contains("arm-v8");
    }
    
    public static boolean isMac(){
        return OsInfo.isOs(OsInfo.current, "Mac");
    }

    public static boolean isLinux(){
        return OsInfo.isOs(OsInfo.current, "Linux");
    }
    
    public static boolean isWindows(){
        return OsInfo.isOs(OsInfo.current, "Windows");
    }
    
    public static boolean isOs(String name) {
        return osInfo.isOs(name);
    }
    
    public static boolean isJavaVersionAtLeast(String expectedVersion) {
        Checks.checkNotNull(expectedVersion);
        // Because the test is >= 0, a runtime version equal to the expected one counts as at least
        // that version.
        return LineSeparators.compareVersions(javaRuntimeVersion, expectedVersion) >= 0;
    }
    
}
