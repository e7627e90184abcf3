/*
 * Maps a path inside a per-account cloud-storage folder to a fixed Google Drive folder in the same
 * user's home when remapping is on; in every other case it returns the canonical path.
 */
package de.lanteno.media.components.mm.osx;

import de.lanteno.platform.HardwareSupport;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

class GoogleDriveRemapper {

	/**
	 * Group 1 is the user folder, group 2 the account suffix, which is not used, and group 3 the
	 * rest of the path.
	 */
	private static final Pattern GDRIVE_PATH_PATTERN = Pattern.compile("/Users/(.*?)/Library/CloudStorage/GoogleDrive-(.*?)/(.*)");

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static boolean remapEnabled = Boolean.getBoolean("lanteno.remapGDrive");

	@SneakyThrows
	static File remapGDrivePath(File input) {
		// Canonicalizes first, so symlinks are resolved before matching and the unchanged result
		// is canonical as well.
		File canonicalFile = input.getCanonicalFile();
		String canonicalPath = canonicalFile.getAbsolutePath();
		Matcher m = GDRIVE_PATH_PATTERN.matcher(canonicalPath);
		// Remapping needs both the lanteno.remapGDrive property and hardware support. For example
		// ".../CloudStorage/GoogleDrive-x/My Drive/a" becomes "/Users/<user>/Google Drive/My
		// Drive/a".
		boolean matches = remapEnabled && HardwareSupport.isSupported() && m.matches();
		if (matches) {
			final String user = m.group(1);
			final String sub = m.group(3);
			final String result = String.format("/Users/%s/Google Drive/%s", user, sub);
			return new File (result);
		} else {
			return canonicalFile; // --> all unchanged
		}
	}

}
