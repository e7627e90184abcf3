/*
 * Formats a ChannelRef as track.channel, so track 2, channel 1 gives "2.1"; it is used to build
 * mapping URIs.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Function;

import de.lanteno.media.av.mapping.ChannelRef;

class ChannelSpecFunction implements Function<ChannelRef, String> {

	@Override
	public String apply(ChannelRef from) {
		return formatChannel(from);
	}

	public String formatChannel(ChannelRef mapping) {
		return mapping.getInTrack() + "." + mapping.getInChannel();
	}

}
