package de.lanteno.media.components.format.export;

import de.lanteno.apple.xml.clip.AddMode;

/**
 * By default clips are added only if not found, and merging is enabled.
 */
public class ExportSettings {
	
	public AddMode addPolicy = AddMode.ADDIFNOTFOUND;
	public boolean mergeEnabled = true;
}
