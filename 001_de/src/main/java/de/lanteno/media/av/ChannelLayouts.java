package de.lanteno.media.av;

import de.lanteno.media.codec.ChannelLayout;

/**
 * The standard speaker layouts under the names the pipeline uses, and the standard layout for a
 * channel count.
 */
public final class ChannelLayouts {

    public static final ChannelLayout MONO_1_0 = ChannelLayout.MONO;

    public static final ChannelLayout STEREO_2_0 = ChannelLayout.STEREO;

    /** 5.1 with back surround channels. */
    public static final ChannelLayout SURROUND_5_1 = ChannelLayout.SURROUND_5_1_BACK;

    /** 5.1 with side surround channels. */
    public static final ChannelLayout SIDE_5_1 = ChannelLayout.SURROUND_5_1;

    public static final ChannelLayout SURROUND_7_1 = ChannelLayout.SURROUND_7_1;

    private ChannelLayouts() {
    }

    /** The standard layout for 1 to 8 channels, null for other counts. */
    public static ChannelLayout forChannels(int channelCount) {
        return ChannelLayout.fromId(channelCount);
    }

    public static ChannelLayout forChannelCount(int channelCount) {
        return forChannels(channelCount);
    }

    public static ChannelLayout ofChannelCount(int channelCount) {
        return forChannels(channelCount);
    }

    public static ChannelLayout fromMask(long mask) {
        return ChannelLayout.fromMask(mask);
    }
}
