package de.lanteno.media.av.mapping;

import java.util.Objects;

/**
 * One channel of an input track, by track index and channel number within that track; a
 * {@link ChannelSet} lists these for each output track.
 */
public final class ChannelRef {

	private final int inTrack;
	private final int inChannel;

	public ChannelRef(int inTrack, int inChannel) {
		this.inTrack = inTrack;
		this.inChannel = inChannel;
	}

	public int getInTrack() {
		return inTrack;
	}

	public int getInChannel() {
		return inChannel;
	}

	@Override
	public int hashCode() {
		return Objects.hash(inTrack, inChannel);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ChannelRef other && inTrack == other.inTrack && inChannel == other.inChannel;
	}

	@Override
	public String toString() {
		return inTrack + "." + inChannel;
	}
}
