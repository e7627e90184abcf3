/*
 * Pairs a channel layout with the ordered channel references that fill it, and rejects a list
 * whose size differs from the layout's track count. ofMono and ofStereo wrap one or two references
 * in the fixed mono and stereo layouts and pass through the same check. Equality and hash code
 * compare the layout and the channel list, order included.
 */
package de.lanteno.media.av.mapping;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.MediaFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelSet {

	public ChannelSet(MediaFormat channelLayout, List<ChannelRef> channels) {
		// A mismatch throws IllegalArgumentException, for example three references for a layout
		// whose track count is 2. A null layout fails with NullPointerException at trackCount.
		Preconditions.checkArgument(channelLayout.trackCount() == channels.size(), "Incorrect number of channels (" + channels.size() + ") for channel layout " + channelLayout);
		this.layout = channelLayout;
		// The list is copied, so later changes to the caller's list do not reach this set.
		this.channels = new ArrayList<>(channels);
	}

	public static ChannelSet ofMono(ChannelRef c) {
		return new ChannelSet(ChannelLayout2.MONO_1_0, Collections.singletonList(c));
	}

	public static ChannelSet ofStereo(ChannelRef ch1, ChannelRef ch2) {
		return new ChannelSet(ChannelLayout2.STEREO_2_0, Lists.newArrayList(ch1,ch2));
	}

	public MediaFormat getLayout() {
		return layout;
	}

	/**
	 * Returns the stored list itself, not a copy as AudioMapping.getChannels does.
	 */
	public List<ChannelRef> getChannels() {
		return channels;
	}

	private final MediaFormat layout;
	private final List<ChannelRef> channels;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((layout == null) ? 0 : layout.hashCode());
		result = prime * result + ((channels == null) ? 0 : channels.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChannelSet other = (ChannelSet) obj;
		if (layout == null) {
			if (other.layout != null)
				return false;
		} else if (!layout.equals(other.layout))
			return false;
		if (channels == null) {
			if (other.channels != null)
				return false;
		} else if (!channels.equals(other.channels))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(layout);
		b.append(" ");
		b.append(channels);

		return b.toString();
	}

}
