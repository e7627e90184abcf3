/*
 * Builds a process-wide User-Agent string once from product, version and operating system, and
 * hands it out afterwards.
 */
package de.lanteno.media.components.http;

import com.google.common.base.Preconditions;

import de.lanteno.base.Version;
import de.lanteno.process.AppDirectories;
import de.lanteno.process.Platform;

import javax.annotation.Nonnull;

public class UserAgent {
	private static String userAgent;

	public static void initialize(@Nonnull String product, @Nonnull Version version) {
		// Stays null on platforms other than Mac and Windows, so the string is then just
		// product/version with no parenthesized part.
		String platform = null;
		if (Platform.isMac()) {
			platform = "Macintosh; Intel Mac OS X " + AppDirectories.osVersion;
		}
		else if (Platform.isWindows()) {
			String osVersion = Version.parse(AppDirectories.osVersion).toTruncatedString(2);
			platform = "Windows NT " + osVersion + "; Win64; x64";
		}

		StringBuilder builder = new StringBuilder(product).append("/").append(version.toFullString());
		if (platform != null) {
			builder.append(" (").append(platform).append(")");
		}
		userAgent = builder.toString();
	}

	@Nonnull
	public static String getUserAgent() {
		// Throws NullPointerException until initialize has run at least once.
		Preconditions.checkNotNull(userAgent, "User agent must be initialized first");
		return userAgent;
	}
}
