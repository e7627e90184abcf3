package de.lanteno.media.codec;

/**
 * A channel position of a {@link ChannelLayout}. The masks are the speaker bits of a channel-layout
 * mask (the ones the decoders, muxers and WAVE_FORMAT_EXTENSIBLE use); a discrete channel has no
 * position and a zero mask. The short names ("L", "R", ...) are the tokens of a written layout
 * such as "L R".
 */
public enum ChannelType {
    FRONT_LEFT(0x1L, "L"),
    FRONT_RIGHT(0x2L, "R"),
    FRONT_CENTER(0x4L, "C"),
    LOW_FREQUENCY(0x8L, "LFE"),
    BACK_LEFT(0x10L, "Lrs"),
    BACK_RIGHT(0x20L, "Rrs"),
    FRONT_LEFT_OF_CENTER(0x40L, "Lc"),
    FRONT_RIGHT_OF_CENTER(0x80L, "Rc"),
    BACK_CENTER(0x100L, "Cs"),
    SIDE_LEFT(0x200L, "Ls"),
    SIDE_RIGHT(0x400L, "Rs"),
    TOP_FRONT_LEFT(0x1000L, "Tfl"),
    TOP_FRONT_RIGHT(0x4000L, "Tfr"),
    STEREO_LEFT(0x20000000L, "Lt"),
    STEREO_RIGHT(0x40000000L, "Rt"),
    DISCRETE(0L, "D");

    private final long mask;
    private final String name;

    ChannelType(long mask, String name) {
        this.mask = mask;
        this.name = name;
    }

    public long getMask() {
        return mask;
    }

    public long getBit() {
        return mask;
    }

    public String getName() {
        return name;
    }

    /** The channel type of a short name, null for an unknown one. */
    public static ChannelType fromName(String name) {
        for (ChannelType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
