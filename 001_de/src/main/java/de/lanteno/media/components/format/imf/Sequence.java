/*
 * Ordered tracks of one playlist sequence; ImfShot lines tracks up by their index across
 * sequences.
 */
package de.lanteno.media.components.format.imf;

import java.util.ArrayList;
import java.util.List;

public class Sequence {
	private List<Track> tracks;

	public Sequence() {
		this.tracks = new ArrayList<>();
	}

	public void addTrack(Track track) {
		tracks.add(track);
	}

	public List<Track> getTracks() {
		return tracks;
	}
}
