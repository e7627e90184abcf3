/*
 * Holds one parsed composition playlist: its id, frame rate and ordered sequences. ImfShot uses
 * the id as the shot name and walks the sequences to find essence files.
 */
package de.lanteno.media.components.format.imf;

import de.lanteno.content.FsPath;
import de.lanteno.media.av.time.TimeBase;

import java.util.ArrayList;
import java.util.List;

public class CompositionPlaylist {

	private String id;
	private TimeBase frameRate;
	private List<Sequence> sequences;
	private FsPath path;

	public CompositionPlaylist(String id, TimeBase frameRate) {
		this.id = id;
		this.frameRate = frameRate;
		this.sequences = new ArrayList<>();
	}

	public String getId() {
		return id;
	}

	public TimeBase getFrameRate() {
		return frameRate;
	}

	public void addSequence(Sequence sequence) {
		sequences.add(sequence);
	}

	public List<Sequence> getSequences() {
		return sequences;
	}

	public FsPath getPath() {
		return path;
	}

	/**
	 * ImfShotInfo sets this after parsing to the asset-map path of the playlist; it stays null
	 * until then.
	 */
	public void setPath(FsPath path) {
		this.path = path;
	}

}
