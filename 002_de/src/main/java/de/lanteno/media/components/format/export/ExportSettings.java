/*
 * Carries export options: the insert mode for added clips, defaulting to ADDIFNOTFOUND, and a
 * merge flag.
 */
package de.lanteno.media.components.format.export;

import de.lanteno.apple.bin.InsertMode;

public class ExportSettings {
	
	public InsertMode addPolicy = InsertMode.ADDIFNOTFOUND;
	public boolean mergeEnabled = true;
}
