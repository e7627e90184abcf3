package de.lanteno.process;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;

/**
 * Where the program keeps its state, caches and temporary files on each system, and which file
 * names the system accepts.
 */
public final class AppDirectories {

    private static final AppDirectories INSTANCE = new AppDirectories();

    public static final String osVersion = System.getProperty("os.version", "0");

    /** Names Windows reserves for devices, in any case and with any extension. */
    public static final Set<String> reservedNames = ImmutableSet.of("CON", "PRN", "AUX", "NUL", "COM1", "COM2",
            "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6",
            "LPT7", "LPT8", "LPT9");

    private static final Set<Character> WINDOWS_FORBIDDEN = ImmutableSet.of('<', '>', ':', '"', '/', '\\', '|', '?',
            '*');
    private static final Set<Character> UNIX_FORBIDDEN = ImmutableSet.of('/', ':');

    private AppDirectories() {
    }

    public static AppDirectories getInstance() {
        return INSTANCE;
    }

    /** The version of the system the application runs on. */
    public String getOsVersion() {
        return osVersion;
    }

    private static String home() {
        return System.getProperty("user.home");
    }

    /** The per-user state directory of the application. */
    public static File storageDirectory(String appName) {
        if (Platform.isMac()) {
            return new File(home(), "Library/Application Support/" + appName);
        }
        if (Platform.isWindows()) {
            String appData = System.getenv("APPDATA");
            return new File(appData != null ? appData : home(), appName);
        }
        String dataHome = System.getenv("XDG_DATA_HOME");
        return new File(dataHome != null ? new File(dataHome) : new File(home(), ".local/share"), appName);
    }

    public static File getAppDir(String appName) {
        return storageDirectory(appName);
    }

    public static File getAppDirectory(String appName) {
        return storageDirectory(appName);
    }

    public static File forAppName(String appName) {
        return storageDirectory(appName);
    }

    /** The directory shared by all users, set up by the installer. */
    public static File getSystemAppDir(String vendorName, String appName) {
        if (Platform.isMac()) {
            return new File("/Library/Application Support/" + vendorName + "/" + appName);
        }
        if (Platform.isWindows()) {
            String programData = System.getenv("ProgramData");
            return new File(new File(programData != null ? programData : "C:\\ProgramData", vendorName), appName);
        }
        return new File("/etc/" + vendorName.toLowerCase() + "/" + appName);
    }

    public static File getCacheDir(String appName) {
        if (Platform.isMac()) {
            return new File(home(), "Library/Caches/" + appName);
        }
        if (Platform.isWindows()) {
            String localAppData = System.getenv("LOCALAPPDATA");
            return new File(new File(localAppData != null ? localAppData : home(), appName), "Cache");
        }
        String cacheHome = System.getenv("XDG_CACHE_HOME");
        return new File(cacheHome != null ? new File(cacheHome) : new File(home(), ".cache"), appName);
    }

    public static File getTmpDir(String appName) {
        return new File(System.getProperty("java.io.tmpdir"), appName);
    }

    /** Characters no file name may hold on this system. */
    public static Set<Character> getForbiddenChars() {
        return Platform.isWindows() ? WINDOWS_FORBIDDEN : UNIX_FORBIDDEN;
    }

    public static Set<Character> getInvalidCharacters() {
        return getForbiddenChars();
    }

    /** True if the name can name a file or folder on this system. */
    public static boolean isValidName(String name) {
        if (name == null || name.trim().isEmpty() || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < 32 || getForbiddenChars().contains(c)) {
                return false;
            }
        }
        if (Platform.isWindows()) {
            String base = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            return !reservedNames.contains(base.toUpperCase()) && !name.endsWith(".") && !name.endsWith(" ");
        }
        return true;
    }
}
