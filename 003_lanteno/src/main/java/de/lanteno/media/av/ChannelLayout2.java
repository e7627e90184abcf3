/*
 * Enumerates named speaker layouts, each holding an immutable ordered list of channel types and a
 * bitmask ORed from those channels' masks. Larger layouts copy an earlier constant's channels and
 * append more, so a base layout must be declared before any layout that extends it. Lookups go
 * from a mask, a description string or a bare channel count back to a constant; the mask and
 * description lookups scan values() in declaration order and return null when nothing matches.
 */
package de.lanteno.media.av;

import de.lanteno.media.codec.ChannelType;

import com.google.common.collect.ImmutableList;

public enum ChannelLayout2 implements MediaFormat {
    MONO_1_0("1.0 Mono", ChannelType.FRONT_CENTER),
    STEREO_2_0("2.0 Stereo", ChannelType.FRONT_LEFT, ChannelType.FRONT_RIGHT),
    /**
     * Channel order is the base layout's tracks followed by the extras, here FRONT_LEFT,
     * FRONT_RIGHT, LOW_FREQUENCY.
     */
    STEREO_2_1("2.1 Stereo", STEREO_2_0, ChannelType.LOW_FREQUENCY),
    
    STEREO_3_0("3.0 Stereo", STEREO_2_0, ChannelType.FRONT_CENTER),
    STEREO_3_1("3.1 Stereo", STEREO_2_0, ChannelType.FRONT_CENTER, ChannelType.LOW_FREQUENCY),
    
    SURROUND_3_0("3.0 Surround", STEREO_2_0, ChannelType.BACK_CENTER),
    SURROUND_3_1("3.1 Surround", STEREO_2_0, ChannelType.BACK_CENTER, ChannelType.LOW_FREQUENCY),
    
    QUAD_4_0("4.0 Quad", STEREO_2_0, ChannelType.BACK_LEFT, ChannelType.BACK_RIGHT),
    QUAD_4_1("4.1 Quad", STEREO_2_0, ChannelType.BACK_LEFT, ChannelType.BACK_RIGHT, ChannelType.LOW_FREQUENCY),
    
    SURROUND_4_0("4.0 Surround", STEREO_2_0, ChannelType.FRONT_CENTER, ChannelType.BACK_CENTER),
    SURROUND_4_1("4.1 Surround", STEREO_2_0, ChannelType.FRONT_CENTER, ChannelType.BACK_CENTER, ChannelType.LOW_FREQUENCY),
    
    SURROUND_5_0("5.0", STEREO_3_0, ChannelType.BACK_LEFT, ChannelType.BACK_RIGHT),
    SURROUND_5_1("5.1", STEREO_3_0, ChannelType.BACK_LEFT, ChannelType.BACK_RIGHT, ChannelType.LOW_FREQUENCY),

    SIDE_5_0("5.0 Side", STEREO_3_0, ChannelType.SIDE_LEFT, ChannelType.SIDE_RIGHT),
    SIDE_5_1("5.1 Side", STEREO_3_0, ChannelType.SIDE_LEFT, ChannelType.SIDE_RIGHT, ChannelType.LOW_FREQUENCY),
    
    SURROUND_6_0("6.0", SURROUND_5_0, ChannelType.BACK_CENTER),
    SURROUND_6_1("6.1", SURROUND_5_0, ChannelType.BACK_CENTER, ChannelType.LOW_FREQUENCY),

    SIDE_6_0("6.0 Side", SIDE_5_0, ChannelType.BACK_CENTER),
    SIDE_6_1("6.1 Side", SIDE_5_0, ChannelType.BACK_CENTER, ChannelType.LOW_FREQUENCY),
    
    SURROUND_7_0("7.0", SURROUND_5_0, ChannelType.FRONT_LEFT_OF_CENTER, ChannelType.FRONT_RIGHT_OF_CENTER),
    SURROUND_7_1("7.1", SURROUND_5_0, ChannelType.FRONT_LEFT_OF_CENTER, ChannelType.FRONT_RIGHT_OF_CENTER, ChannelType.LOW_FREQUENCY),

    SIDE_7_0("7.0 Side", SIDE_5_0, ChannelType.FRONT_LEFT_OF_CENTER, ChannelType.FRONT_RIGHT_OF_CENTER),
    SIDE_7_1("7.1 Side", SIDE_5_0, ChannelType.FRONT_LEFT_OF_CENTER, ChannelType.FRONT_RIGHT_OF_CENTER, ChannelType.LOW_FREQUENCY),
    
    SURROUND_THX_7_0("7.0 Surround", SURROUND_5_0, ChannelType.SIDE_LEFT, ChannelType.SIDE_RIGHT),
    SURROUND_THX_7_1("7.1 Surround", SURROUND_5_0, ChannelType.SIDE_LEFT, ChannelType.SIDE_RIGHT, ChannelType.LOW_FREQUENCY),
    
    SURROUND_9_0("9.0 Surround", SURROUND_THX_7_0, ChannelType.TOP_FRONT_LEFT, ChannelType.TOP_FRONT_RIGHT),
    SURROUND_9_1("9.1 Surround", SURROUND_THX_7_0, ChannelType.TOP_FRONT_LEFT, ChannelType.TOP_FRONT_RIGHT, ChannelType.LOW_FREQUENCY),

    SURROUND_11_0("11.0 Surround", SURROUND_9_0, ChannelType.FRONT_LEFT_OF_CENTER, ChannelType.FRONT_RIGHT_OF_CENTER),
    SURROUND_11_1("11.1 Surround", SURROUND_9_0, ChannelType.FRONT_LEFT_OF_CENTER, ChannelType.FRONT_RIGHT_OF_CENTER, ChannelType.LOW_FREQUENCY);

    private final String description;
    private final ImmutableList<ChannelType> channels;
    /**
     * Package-private so fromChannelMask can read it directly; 0 means at least one channel had no
     * mask.
     */
    final int channelMask;

    ChannelLayout2(String description, ChannelType... channelModes) {
        this(description, ImmutableList.copyOf(channelModes));
    }
    
    /**
     * Reads the base layout's already built track list, which works only because the base constant
     * was constructed earlier in declaration order.
     */
    ChannelLayout2(String description, ChannelLayout2 channelLayout, ChannelType... channelModes) {
        this(description, ImmutableList.<ChannelType>builder().addAll(channelLayout.getTracks()).add(channelModes).build());
    }

    ChannelLayout2(String description, ImmutableList<ChannelType> channels) {
        this.description = description;
        this.channels = channels;
        
        int channelMask = 0;
        for (ChannelType channelMode : channels) {
            // A single channel with mask 0 zeroes the whole layout mask and stops the loop, so
            // such a layout can never be found by fromChannelMask.
            if (channelMode.getMask() == 0) {
                channelMask = 0;
                break;
            }
            // The OR result is narrowed to int by the cast before being stored.
            channelMask = (int) (channelMask | channelMode.getMask());
        }
        this.channelMask = channelMask;
    }

    @Override
    public String getName() {
        return description;
    }

    @Override
    public ImmutableList<ChannelType> getTracks() {
        return channels;
    }

    @Override
    public int trackCount() {
        // Counts every channel including low frequency, so SURROUND_7_1 gives 8 and SURROUND_11_1
        // gives 12.
        return channels.size();
    }

    /**
     * @return the channel bitmask, or 0 if any channel has no mask defined
     */
    public int getChannelMask() {
        return channelMask;
    }

    public static ChannelLayout2 fromChannelMask(long mask) {
        // Zero is rejected up front because layouts whose mask collapsed to 0 would otherwise
        // match it.
        if (mask == 0L) {
            return null;
        }
        // Masks are ORed, so channel order does not matter here; if two constants share a mask,
        // the one declared first is returned.
        for (ChannelLayout2 layout : values()) {
            if (layout.channelMask == mask) {
                return layout;
            }
        }
        return null;
    }

    public static ChannelLayout2 fromDescription(String description) {
        if (description == null) {
            return null;
        }
        for (ChannelLayout2 layout : values()) {
            // Exact, case-sensitive match on the description, e.g. "5.1 Side" returns SIDE_5_1.
            if (description.equals(layout.description)) {
                return layout;
            }
        }
        return null;
    }

    public static ChannelLayout2 fromChannelCount(int channelCount) {
        // Picks one default layout per count: 3 channels give STEREO_2_1 rather than STEREO_3_0, 6
        // give SURROUND_5_1 and 7 give SURROUND_6_1; counts outside 1 to 8 return null.
        switch (channelCount) {
            case 1: return MONO_1_0;
            case 2: return STEREO_2_0;
            case 3: return STEREO_2_1;
            case 4: return SURROUND_4_0;
            case 5: return SURROUND_5_0;
            case 6: return SURROUND_5_1;
            case 7: return SURROUND_6_1;
            case 8: return SURROUND_7_1;
        }
        return null;
    }

    @Override
    public String toString() {
        return description;
    }
}
