/*
 * Pairs a channel layout with an ordered list of channel references, whose length must equal the
 * layout's channel count, and gives value equality over both. The mono and stereo factories pass
 * their fixed layouts through the same checking constructor.
 */
package de.lanteno.media.av.channels;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.mapping.ChannelRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelConfiguration {

    private final ChannelLayout layout;

    private final List<ChannelRef> channels;


    public ChannelConfiguration(ChannelLayout layout,
            List<ChannelRef> channels) {
        // A stereo layout with three refs throws IllegalArgumentException; a null layout or a null
        // list throws NullPointerException here.
        Preconditions.checkArgument(layout.getChannelCount() == channels.size(),
                "Incorrect number of channels (" + channels.size() + ") for channel layout " + layout);
        this.layout = layout;
        // The copy keeps later changes to the caller's list out of this configuration.
        this.channels = new ArrayList<ChannelRef>(channels);
    }

    public static ChannelConfiguration ofMono(ChannelRef center) {
        return new ChannelConfiguration(ChannelLayouts.MONO_1_0, Collections.singletonList(center));
    }

    public static ChannelConfiguration ofStereo(ChannelRef frontLeft, ChannelRef frontRight) {
        return new ChannelConfiguration(ChannelLayouts.STEREO_2_0, Lists.newArrayList(frontLeft, frontRight));
    }

    public ChannelLayout getLayout() {
        return layout;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object's equals and
     * hashCode.
     */
    public List<ChannelRef> getChannels() {
        return channels;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Channel order counts: [left, right] and [right, left] hash and compare differently.
        result = prime * result + ((layout == null) ? 0 : layout.hashCode());
        result = prime * result + ((channels == null) ? 0 : channels.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a plain
        // ChannelConfiguration.
        if (getClass() != obj.getClass())
            return false;
        ChannelConfiguration other = (ChannelConfiguration) obj;
        if (layout == null) {
            if (other.layout != null)
                return false;
        } else if (!layout.equals(other.layout))
            return false;
        if (channels == null) {
            if (other.channels != null)
                return false;
        } else if (!channels.equals(other.channels))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the layout, a space, then the list in its own toString form.
        sb.append(layout);
        sb.append(" ");
        sb.append(channels);
        return sb.toString();
    }
}
