package de.lanteno.process;

import java.util.Locale;

/**
 * The operating system the program runs on, and what the user interface may rely on there.
 */
public final class Platform {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private Platform() {
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isMacOs() {
        return isMac();
    }

    public static boolean isMacOS() {
        return isMac();
    }

    public static boolean isOsx() {
        return isMac();
    }

    public static boolean isNotMac() {
        return !isMac();
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /** True on macOS at or above the given version, such as "10.9". */
    public static boolean isMacVersionAtLeast(String version) {
        return isMac() && compareVersions(AppDirectories.osVersion, version) >= 0;
    }

    public static boolean isMacOsVersion(String version) {
        return isMacVersionAtLeast(version);
    }

    public static boolean isOsxVersionAtLeast(String version) {
        return isMacVersionAtLeast(version);
    }

    public static boolean isOsVersionAtLeast(String version) {
        return isMacVersionAtLeast(version);
    }

    public static boolean isVersionAtLeast(String version) {
        return isMacVersionAtLeast(version);
    }

    /** The Apple YCbCr 4:2:2 texture format exists only in macOS OpenGL. */
    public static boolean isAppleYuvSupported() {
        return isMac();
    }

    /** Scroll panes scroll by the system's increments on macOS. */
    public static boolean usesNativeScrolling() {
        return isMac();
    }

    public static boolean usesNativeScrollIncrement() {
        return usesNativeScrolling();
    }

    /** The application menu holding Preferences and Exit exists in the window's own menu bar outside macOS. */
    public static boolean hasAppMenu() {
        return !isMac();
    }

    /** Drag images are shown translucent where the window system supports it. */
    public static boolean supportsTranslucentDrag() {
        return isMac();
    }

    /** Deleting moves items to the system trash on macOS. */
    public static boolean isSupported() {
        return isMac();
    }

    /** Copies use 256 KiB buffers on 64-bit systems. */
    public static boolean hasLargeBuffers() {
        return System.getProperty("os.arch", "").contains("64");
    }

    /** The ProRes decoder library is shipped for Windows. */
    public static boolean hasProResDecoder() {
        return isWindows();
    }

    /** Compares dotted numeric versions; missing and non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("[.\\-_]");
        String[] pb = b.split("[.\\-_]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(part(pa, i), part(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
