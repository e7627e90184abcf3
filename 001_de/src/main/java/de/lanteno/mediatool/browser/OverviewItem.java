package de.lanteno.mediatool.filter;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeValue;

/**
 * What the detail view's overview shows: the item whose player the overview creates, and the
 * player state its new player restores. A state field left null (0 for the channel) restores
 * nothing.
 */
public class OverviewItem {
	private final RegularFile source;
	/** Renderer extension classes to switch on, as the detail view saves them. */
	public Class[] rendererClasses;
	public MediaContainer mediaInfo;
	public TimeValue inOut;
	public TimeValue position;
	public AudioStream audioParams;
	/** The audio channel to select, as the detail view saves it. */
	public int videoTrack;

	public OverviewItem(RegularFile source) {
		this.source = source;
	}

	public RegularFile getSource() {
		return source;
	}
}
