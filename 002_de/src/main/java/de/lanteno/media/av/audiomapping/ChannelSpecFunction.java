package de.lanteno.media.av.audiomapping;

import com.google.common.base.Function;

import de.lanteno.media.av.channel.Channel2;

/**
 * Renders a channel as "stream.channel"; stream 2, channel 0 gives "2.0".
 */
final class ChannelSpecFunction implements Function<Channel2, String> {
    @Override
    public String apply(final Channel2 channel) {
        return channel.getStreamIndex()+"."+channel.getChannelIndex();
    }
}
