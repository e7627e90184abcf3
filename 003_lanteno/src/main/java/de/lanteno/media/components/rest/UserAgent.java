/*
 * Builds one process-wide User-Agent string and keeps it in a static field. initialize must run
 * before getUserAgent, which throws NullPointerException until then. A later initialize call
 * overwrites the earlier value.
 */
package de.lanteno.media.components.rest;

import com.google.common.base.Preconditions;

import de.lanteno.base.Version;
import de.lanteno.process.AppDirectories;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nonnull;

public class UserAgent {
    private static String userAgent;

    public static void initialize(@Nonnull String productName, @Nonnull Version version) {
        String platform = null;
        if (HardwareSupport.isMacOs()) {
            platform = "Macintosh; Intel Mac OS X " + AppDirectories.osVersion;
        } else if (HardwareSupport.isWindows()) {
            platform = "Windows NT " + Version.parse(AppDirectories.osVersion).toTruncatedString(2) +
                    "; Win64; x64";
        }

        StringBuilder builder = new StringBuilder(productName).append("/").append(version.toFullString());
        // On systems other than macOS and Windows, no parenthesized platform part is added,
        // leaving just the product name, a slash and the full version.
        if (platform != null) {
            builder.append(" (").append(platform).append(")");
        }
        userAgent = builder.toString();
    }

    @Nonnull
    public static String getUserAgent() {
        return Preconditions.checkNotNull(userAgent, "User agent must be initialized first");
    }
}
