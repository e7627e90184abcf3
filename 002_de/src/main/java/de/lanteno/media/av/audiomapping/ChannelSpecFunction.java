/*
 * Formats a channel reference as inTrack.inChannel, so track 2, channel 1 becomes 2.1; mappingUri
 * joins these with commas.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Function;

import de.lanteno.media.av.mapping.ChannelRef;

final class ChannelSpecFunction implements Function<ChannelRef, String> {
    @Override
    public String apply(final ChannelRef channel) {
        return channel.getInTrack()+"."+channel.getInChannel();
    }
}
