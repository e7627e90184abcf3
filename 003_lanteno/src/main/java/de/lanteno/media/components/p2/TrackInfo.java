/*
 * One track of a P2 shot: a fixed type and an ordered, growable list of essence files, which
 * ShotInfo concatenates and ShotInfoXml writes by file name.
 */
package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;

import java.util.List;

public class TrackInfo {
	
	/**
	 * Constant names are written to XML and reused on reading as P2Handler.ContentFolder names.
	 */
	public enum TrackType  {AUDIO, VIDEO, AVCLIP}

	private TrackType type;
	private List<RegularFile> essences;
	
	public TrackInfo(TrackType type) {
		this.type = type;
		essences = Lists.newArrayList();
	}
	
	public TrackType getType() {
		return type;
	}
	
	public List<RegularFile> getEssences() {
		return essences;
	}

	public void addEssence(RegularFile file) {
		essences.add(file);
	}
}
