/*
 * Audio sample entry fixed to the "mp4a" type code; all parsing is inherited.
 */
package de.lanteno.media.qt.boxes.stsd.audio;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

public class MP4A extends AudioSampleEntry {

	public static final FourCC TYPE = FourCC.of("mp4a");
	
	public MP4A(MovieFile mf) {
		super(mf, TYPE);
	}

}
