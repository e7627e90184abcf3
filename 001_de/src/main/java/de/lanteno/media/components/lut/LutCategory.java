/*
 * Lists the three LUT categories. The display name names the category folder under the LUT base
 * folder, and the lowercase folder name names the shipped LUT subfolder.
 */
package de.lanteno.media.components.lut;

public enum LutCategory {
	CAMERA_LUTS("Camera LUTs", "camera-luts"),
	CREATIVE_LUTS("Creative LUTs", "creative-luts"),
	MONITOR_LUTS("Monitor LUTs", "monitor-luts");

	private final String displayName;
	private final String folderName;

	LutCategory(final String displayName, final String folderName) {
		this.displayName = displayName;
		this.folderName = folderName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFolderName() {
		return folderName;
	}

}
