/*
 * Pairs a channel layout with an ordered list of channel references whose size must match the
 * layout's channel count. The constructor copies the given list into a new ArrayList. Equality and
 * hashing cover both the layout and the list in order.
 */
package de.lanteno.media.av.channel;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.codec.ChannelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines the layout of the channels of a stream.
 */
public class ChannelConfig {

    private final ChannelLayout layout;
    private final List<ChannelRef> channels;

    public ChannelConfig(ChannelLayout layout, List<ChannelRef> channels) {
        // Throws IllegalArgumentException on a size mismatch; for example, a layout reporting 2
        // channels with a 1-element list fails. A null layout or list throws NullPointerException
        // here.
        Preconditions.checkArgument(layout.getChannelCount() == channels.size(),
                "Incorrect number of channels (" + channels.size() + ") for channel layout " + layout);
        this.layout = layout;
        // Copying means later changes to the caller's list do not reach this config.
        this.channels = new ArrayList<>(channels);
    }

    public static ChannelConfig ofMono(ChannelRef channel) {
        // Goes through the constructor, so MONO must report exactly one channel or this throws.
        return new ChannelConfig(ChannelLayout.MONO, Collections.singletonList(channel));
    }

    public static ChannelConfig ofStereo(ChannelRef left, ChannelRef right) {
        return new ChannelConfig(ChannelLayout.STEREO, Lists.newArrayList(left, right));
    }

    public ChannelLayout getLayout() {
        return layout;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    public List<ChannelRef> getChannels() {
        return channels;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The null branches mirror equals, although the constructor never leaves either field
        // null.
        result = prime * result + ((layout == null) ? 0 : layout.hashCode());
        result = prime * result + ((channels == null) ? 0 : channels.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a plain ChannelConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ChannelConfig other = (ChannelConfig) obj;
        if (layout == null) {
            if (other.layout != null) {
                return false;
            }
        } else if (!layout.equals(other.layout)) {
            return false;
        }
        // Lists compare element by element in order, so [L, R] and [R, L] are unequal.
        if (channels == null) {
            if (other.channels != null) {
                return false;
            }
        } else if (!channels.equals(other.channels)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(layout);
        builder.append(" ");
        builder.append(channels);
        return builder.toString();
    }
    
}
