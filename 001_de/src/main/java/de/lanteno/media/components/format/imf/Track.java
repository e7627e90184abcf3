/*
 * Typed track holding its essence segments in order. ImfShot takes the first essence from the
 * first MAIN_IMAGE_SEQUENCE track and layers segments by track index.
 */
package de.lanteno.media.components.format.imf;

import java.util.ArrayList;
import java.util.List;

public class Track {

	private TrackType type;
	private List<EssenceSegment> segments;

	public Track(TrackType type) {
		this.type = type;
		this.segments = new ArrayList<>();
	}

	public void addSegment(EssenceSegment segment) {
		segments.add(segment);
	}

	public TrackType getType() {
		return type;
	}

	public List<EssenceSegment> getSegments() {
		return segments;
	}
}
