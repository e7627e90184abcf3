package de.lanteno.media.codec;

/**
 * A channel position of a {@link ChannelLayout}. The masks are the speaker bits of a channel-layout
 * mask (the ones the decoders, muxers and WAVE_FORMAT_EXTENSIBLE use); a discrete channel has no
 * position and a zero mask.
 */
public enum ChannelType {
    FRONT_LEFT(0x1L),
    FRONT_RIGHT(0x2L),
    FRONT_CENTER(0x4L),
    LOW_FREQUENCY(0x8L),
    BACK_LEFT(0x10L),
    BACK_RIGHT(0x20L),
    FRONT_LEFT_OF_CENTER(0x40L),
    FRONT_RIGHT_OF_CENTER(0x80L),
    BACK_CENTER(0x100L),
    SIDE_LEFT(0x200L),
    SIDE_RIGHT(0x400L),
    TOP_FRONT_LEFT(0x1000L),
    TOP_FRONT_RIGHT(0x4000L),
    STEREO_LEFT(0x20000000L),
    STEREO_RIGHT(0x40000000L),
    DISCRETE(0L);

    private final long mask;

    ChannelType(long mask) {
        this.mask = mask;
    }

    public long getMask() {
        return mask;
    }
}
