package de.lanteno.media.av.filter;

import com.google.common.base.Function;

import de.lanteno.media.av.b.ChannelMapping;

/**
 * Formats a channel as stream.channel, so stream 2, channel 1 gives "2.1".
 */
class ChannelSpecFunction implements Function<ChannelMapping, String> {

	@Override
	public String apply(ChannelMapping from) {
		return formatChannel(from);
	}

	public String formatChannel(ChannelMapping mapping) {
		return mapping.getStreamIndex() + "." + mapping.getChannelIndex();
	}

}
