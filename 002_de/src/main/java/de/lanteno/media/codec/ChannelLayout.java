/*
 * Models named speaker layouts as an ordered, unmodifiable channel list plus a bitmask formed by
 * OR-ing each channel's mask. Most predefined layouts are built by appending channels to an
 * earlier layout, and the ALL list holds them in a fixed order that every lookup scans. Lookups
 * match by exact mask, by exact ordered channel list, by name or by a small numeric id; the first
 * match in ALL wins, and fromMask and fromId return null where fromChannels throws.
 */
package de.lanteno.media.codec;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.Checks;
import de.lanteno.base.Named2;
import de.lanteno.base.NamePredicates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChannelLayout implements Named2 {

    private final String name;
    private final List<ChannelType> channels;
    /**
     * OR of the channel masks, so it ignores order: two layouts with the same channels in
     * different order share one mask.
     */
    private final long channelMask;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (channelMask ^ (channelMask >>> 32));
        result = prime * result + ((channels == null) ? 0 : channels.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class check, so an instance of a subclass never equals a plain ChannelLayout with
        // the same fields.
        if (getClass() != obj.getClass()) return false;
        ChannelLayout other = (ChannelLayout) obj;
        if (channelMask != other.channelMask) return false;
        if (channels == null) {
            if (other.channels != null) return false;
        } else if (!channels.equals(other.channels)) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }

    /**
     * Constants that extend another layout must be declared after it: static fields initialize in
     * order, and a base that is still null would throw NullPointerException in
     * baseLayout.getChannels().
     */
    public static final ChannelLayout MONO = new ChannelLayout("Mono", ChannelType.FRONT_CENTER);

    public static final ChannelLayout STEREO = new ChannelLayout("Stereo", ChannelType.FRONT_LEFT, ChannelType.FRONT_RIGHT);

    public static final ChannelLayout STEREO_DOWNMIX = new ChannelLayout("Stereo Downmix", ChannelType.STEREO_LEFT,
            ChannelType.STEREO_RIGHT);

    /**
     * Example: STEREO's FRONT_LEFT, FRONT_RIGHT plus LOW_FREQUENCY gives three channels in that
     * order.
     */
    public static final ChannelLayout STEREO_2_1 = new ChannelLayout("Stereo 2.1", STEREO, ChannelType.LOW_FREQUENCY);

    public static final ChannelLayout SURROUND = new ChannelLayout("Surround", STEREO, ChannelType.FRONT_CENTER);

    public static final ChannelLayout SURROUND_4_0 = new ChannelLayout("Surround 4.0", SURROUND, ChannelType.BACK_CENTER);

    /**
     * Shares the name "Surround 4.0" with SURROUND_4_0, which comes earlier in ALL, so a
     * first-match search by that name stops at SURROUND_4_0.
     */
    public static final ChannelLayout SURROUND_4_0_LFE = new ChannelLayout("Surround 4.0", SURROUND, ChannelType.LOW_FREQUENCY,
            ChannelType.BACK_CENTER);

    public static final ChannelLayout STEREO_2_2 = new ChannelLayout("Stereo 2.2", STEREO, ChannelType.SIDE_LEFT, ChannelType.SIDE_RIGHT);

    public static final ChannelLayout QUAD_4_0 = new ChannelLayout("Quad 4.0", STEREO, ChannelType.BACK_LEFT, ChannelType.BACK_RIGHT);

    public static final ChannelLayout SURROUND_5_0 = new ChannelLayout("Surround 5.0", SURROUND, ChannelType.SIDE_LEFT, ChannelType.SIDE_RIGHT);

    public static final ChannelLayout SURROUND_5_1 = new ChannelLayout("Surround 5.1", SURROUND, ChannelType.LOW_FREQUENCY,
            ChannelType.SIDE_LEFT, ChannelType.SIDE_RIGHT);

    public static final ChannelLayout SURROUND_5_0_BACK = new ChannelLayout("Surround 5.0 Back", SURROUND, ChannelType.BACK_LEFT,
            ChannelType.BACK_RIGHT);

    public static final ChannelLayout SURROUND_5_1_BACK = new ChannelLayout("Surround 5.1 Back", SURROUND,
            ChannelType.LOW_FREQUENCY, ChannelType.BACK_LEFT, ChannelType.BACK_RIGHT);

    public static final ChannelLayout SURROUND_6_1 = new ChannelLayout("Surround 6.1", SURROUND_5_1_BACK, ChannelType.BACK_CENTER);

    public static final ChannelLayout SURROUND_7_0 = new ChannelLayout("Surround 7.0", SURROUND_5_0_BACK, ChannelType.SIDE_LEFT,
            ChannelType.SIDE_RIGHT);

    public static final ChannelLayout SURROUND_7_1 = new ChannelLayout("Surround 7.1", SURROUND_5_1_BACK, ChannelType.SIDE_LEFT,
            ChannelType.SIDE_RIGHT);

    public static final ChannelLayout SURROUND_7_1_WIDE = new ChannelLayout("Surround 7.1 Wide", SURROUND_5_1_BACK,
            ChannelType.FRONT_LEFT_OF_CENTER, ChannelType.FRONT_RIGHT_OF_CENTER);

    public static final ChannelLayout SURROUND_9_1 = new ChannelLayout("Surround 9.1", SURROUND_7_1, ChannelType.TOP_FRONT_LEFT,
            ChannelType.TOP_FRONT_RIGHT);

    /**
     * Order decides which layout a lookup returns when several match; a new constant must be added
     * here to be found by any lookup.
     */
    private static final List<ChannelLayout> ALL = Arrays.asList(
            MONO, STEREO, STEREO_DOWNMIX, STEREO_2_1,
            SURROUND, SURROUND_4_0, SURROUND_4_0_LFE, STEREO_2_2, QUAD_4_0, SURROUND_5_0,
            SURROUND_5_1, SURROUND_5_0_BACK, SURROUND_5_1_BACK, SURROUND_6_1, SURROUND_7_0,
            SURROUND_7_1, SURROUND_7_1_WIDE, SURROUND_9_1);

    protected ChannelLayout(String name, ChannelType... channels) {
        // The check runs before any field is set; the list wraps the given array and the mask is
        // computed once from it.
        Checks.checkNotEmpty(channels, "empty channel list not allowed");
        this.name = name;
        this.channels = Collections.unmodifiableList(Arrays.asList(channels));
        long mask = 0;
        for (ChannelType type : channels) {
            mask |= type.getMask();
        }
        this.channelMask = mask;
    }

    private ChannelLayout(String name, ChannelLayout baseLayout, ChannelType... channels) {
        this(name, concatChannels(baseLayout.getChannels(), channels));
    }

    /**
     * Base channels come first, then the extra ones, so each derived layout keeps its base's order
     * as a prefix.
     */
    private static ChannelType[] concatChannels(List<ChannelType> baseChannels, ChannelType[] channels) {
        List<ChannelType> newList = Lists.newArrayList(baseChannels);
        Iterables.addAll(newList, Arrays.asList(channels));
        return newList.toArray(new ChannelType[newList.size()]);
    }

    @Override
    public String getName() {
        return name;
    }

    public List<ChannelType> getChannels() {
        // Wraps the already unmodifiable list again; callers still cannot change it.
        return Collections.unmodifiableList(channels);
    }

    public List<ChannelType> getChannelTypes() {
        return getChannels();
    }

    public int getChannelCount() {
        return channels.size();
    }

    public static ChannelLayout fromMask(long channelMask) {
        // Zero returns null without scanning, matching toMask's 0 for a null layout.
        if (channelMask == 0) {
            return null;
        }
        // Only an exact mask match counts; a mask with an extra or missing bit yields null.
        for (ChannelLayout channelLayout : ALL) {
            if (channelLayout.getChannelMask() == channelMask) {
                return channelLayout;
            }
        }
        return null;
    }

    public long getChannelMask() {
        return channelMask;
    }

    public long mask() {
        return channelMask;
    }

    /** The mask of a layout, 0 for none. */
    public static long toMask(ChannelLayout layout) {
        return layout == null ? 0 : layout.getChannelMask();
    }

    public String describe() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Each id from 1 to 8 maps to a layout with that many channels, e.g. 7 gives SURROUND_6_1 (5.1
     * Back plus BACK_CENTER); any other id returns null.
     */
    public static ChannelLayout fromId(int channelLayoutId) {
        switch (channelLayoutId) {
        case 1:
            return MONO;
        case 2:
            return STEREO;
        case 3:
            return STEREO_2_1;
        case 4:
            return SURROUND_4_0;
        case 5:
            return SURROUND_5_0_BACK;
        case 6:
            return SURROUND_5_1_BACK;
        case 7:
            return SURROUND_6_1;
        case 8:
            return SURROUND_7_1_WIDE;
        default:
            return null;
        }
    }

    /**
     * Unlike fromMask this is order-sensitive: FRONT_RIGHT, FRONT_LEFT does not match STEREO.
     * Without a match, including an empty argument, it throws IllegalArgumentException.
     */
    public static ChannelLayout fromChannels(ChannelType... channels) {
        for (ChannelLayout layout : ALL) {
            if (channels.length == layout.channels.size()) {
                boolean matched = true;
                // Calling next() once per input element cannot overrun, since the lengths were
                // checked equal.
                Iterator<ChannelType> i = layout.channels.iterator();
                for (ChannelType t : channels) {
                    if (!i.next().equals(t)) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    return layout;
                }
            }
        }
        throw new IllegalArgumentException("No audiolayout for channels " + Arrays.asList(channels));
    }

    public static ChannelLayout fromName(String name) {
        return Iterables.find(all(), NamePredicates.named(name), null);
    }

    public static List<ChannelLayout> all() {
        // A fresh copy each call, so callers cannot alter ALL.
        return new ArrayList<>(ALL);
    }
}
