/*
 * Video sample entry fixed to the "avc1" type code; all reading and writing is inherited.
 */
package de.lanteno.media.qt.boxes.stsd.video;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

public class AVC1 extends VideoSampleEntry {

	public static final FourCC TYPE = FourCC.of("avc1");
	
	public AVC1(MovieFile mf) {
		super(mf, TYPE);
	}

}
