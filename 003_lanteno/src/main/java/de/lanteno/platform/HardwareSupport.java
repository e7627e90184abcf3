/*
 * Reads the OS name, version and architecture once, at class load, and answers platform questions
 * by prefix and equality checks on those values. Many methods only delegate to isMac, isAvailable
 * or isOsVersionAtLeast, so changing one base check changes every method that delegates to it.
 */
package de.lanteno.platform;

import java.util.Locale;

/**
 * Operating system and architecture checks, read from the JVM's os.name, os.version and os.arch.
 * The Apple-native capabilities (VideoToolbox, Metal, the native ProRes decoder) exist only on
 * macOS.
 */
public final class HardwareSupport {

    public static final String platform = System.getProperty("os.name", "");

    /**
     * Lower-cased with Locale.ROOT so the prefix checks do not depend on the default locale.
     */
    private static final String osName = platform.toLowerCase(Locale.ROOT);
    private static final String osVersion = System.getProperty("os.version", "");
    private static final String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private HardwareSupport() {
    }

    public static boolean isMac() {
        // A name such as "Mac OS X" becomes "mac os x" and matches the "mac" prefix.
        return osName.startsWith("mac") || osName.startsWith("darwin");
    }

    public static boolean isMacOs() {
        return isMac();
    }

    public static boolean isMacOsX() {
        return isMac();
    }

    public static boolean isWindows() {
        return osName.startsWith("windows");
    }

    public static boolean isLinux() {
        return osName.startsWith("linux");
    }

    public static boolean isAppleSilicon() {
        // Both spellings of the 64-bit ARM architecture name are accepted.
        return isMac() && (osArch.equals("aarch64") || osArch.equals("arm64"));
    }

    public static boolean isMacOsIntel() {
        // Any Mac whose architecture is not one of the two ARM names counts as Intel, including an
        // empty os.arch.
        return isMac() && !isAppleSilicon();
    }

    /** Apple's native media frameworks (VideoToolbox, CoreMedia, ImageIO). */
    public static boolean isAvailable() {
        return isMac();
    }

    public static boolean isSupported() {
        return isAvailable();
    }

    public static boolean isAppleNativeAvailable() {
        return isAvailable();
    }

    public static boolean isMetalAvailable() {
        return isAvailable();
    }

    public static boolean hasAcceleration() {
        return isAvailable();
    }

    public static boolean hasNativeProRes() {
        return isMac();
    }

    public static boolean hasFfmpegProRes() {
        return isWindows() || isLinux();
    }

    /** Compares the running OS version with a dotted version such as "10.8". */
    public static boolean isOsVersionAtLeast(final String version) {
        // Splits on runs of non-digits, so "13.4.1" gives 13, 4, 1; an empty version gives one
        // empty part, which is read as 0 below.
        final String[] have = osVersion.split("[^0-9]+");
        final String[] want = version.split("\\.");
        // Compares part by part and stops at the first difference: with the OS at "13.4" and
        // "10.8" wanted, 13 > 10 gives true; with "13.4.1" wanted, the missing third part is 0 < 1
        // and gives false.
        for (int i = 0; i < want.length; i++) {
            final int h = i < have.length && !have[i].isEmpty() ? Integer.parseInt(have[i]) : 0;
            // Each wanted part must be a plain integer, or Integer.parseInt throws
            // NumberFormatException.
            final int w = Integer.parseInt(want[i]);
            if (h != w) {
                return h > w;
            }
        }
        // Every wanted part is equal; any further parts of the running version are ignored.
        return true;
    }

    public static boolean isVersionAtLeast(final String version) {
        return isOsVersionAtLeast(version);
    }

    public static boolean isAtLeast(final String version) {
        return isOsVersionAtLeast(version);
    }

    public static boolean isMacOsAtLeast(final String version) {
        return isMac() && isOsVersionAtLeast(version);
    }

    public static boolean isMacOsVersionAtLeast(final String version) {
        return isMacOsAtLeast(version);
    }
}
