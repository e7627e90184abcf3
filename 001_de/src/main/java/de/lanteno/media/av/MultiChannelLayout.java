package de.lanteno.media.av;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;

import java.util.List;

/**
 * A channel layout made of a given list of channel types, beside the fixed speaker layouts of
 * {@link ChannelLayout}.
 */
public class MultiChannelLayout extends ChannelLayout {

    public MultiChannelLayout(String name, List<ChannelType> channelTypes) {
        super(name, channelTypes.toArray(new ChannelType[0]));
    }
}
