/*
 * Operating systems paired with preprocessor macro names. current() asks HardwareSupport in the
 * order macOS, Windows, Linux and throws IllegalStateException if none matches.
 */
package de.lanteno.jni;

import de.lanteno.platform.HardwareSupport;

public enum Platform
{
    MacOS("__APPLE__"),
    Linux("__linux__"),
    Windows("_WIN32"),
    /**
     * Any has no macro, so getMacro returns null for it, and current() never returns it.
     */
    Any(null);

    private final String macro;

    Platform(String macro) {
        this.macro = macro;
    }

    public static Platform current() {
        if (HardwareSupport.isMacOs()) {
            return MacOS;
        } else if (HardwareSupport.isWindows()) {
            return Windows;
        } else if (HardwareSupport.isLinux()) {
            return Linux;
        }

        throw new IllegalStateException("Unsupported operating system");
    }

    public String getMacro() {
        return macro;
    }
}
