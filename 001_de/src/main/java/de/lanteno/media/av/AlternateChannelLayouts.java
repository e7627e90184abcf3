package de.lanteno.media.av;

import de.lanteno.media.codec.ChannelLayout;

/**
 * Layouts for sources whose channels carry no speaker positions (see MediaMetadataReader): each
 * channel is a discrete one.
 */
public final class AlternateChannelLayouts {

    private AlternateChannelLayouts() {
    }

    public static ChannelLayout forChannels(int channelCount) {
        return channelCount > 0 ? new DiscreteChannelLayout(channelCount) : null;
    }
}
