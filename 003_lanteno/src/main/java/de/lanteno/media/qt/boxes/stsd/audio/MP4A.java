/*
 * Audio sample entry whose box type is mp4a; all parsing comes from AudioSampleEntry.
 */
package de.lanteno.media.qt.boxes.stsd.audio;

import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class MP4A extends AudioSampleEntry {

	public static final BoxType TYPE = BoxType.fromString("mp4a");

	public MP4A(final IsomFile file) {
		super(file, TYPE);
	}
}
