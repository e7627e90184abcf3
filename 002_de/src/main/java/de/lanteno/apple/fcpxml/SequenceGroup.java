/*
 * Named group of clips that belongs to a project. TimelineConverter adds clips here and scans them
 * to keep clip names unique.
 */
package de.lanteno.apple.fcpxml;

import com.beust.jcommander.internal.Lists;

import java.util.List;

public class SequenceGroup {
	private final String name;
	private final Project asset;
	private final List<Clip> clips = Lists.newArrayList();
	
	public SequenceGroup(Project asset, String name) {
		this.name = name;
		this.asset = asset;
	}

	public void addClip(Clip clip) {
		clips.add(clip);
	}

	public Project getAsset() {
		return asset;
	}

	public String getName() {
		return name;
	}

	/**
	 * The live list, not a copy.
	 */
	public List<Clip> getClips() {
		return clips;
	}
	
	
}
