package de.lanteno.media.av;

import de.lanteno.media.codec.ChannelType;

import java.util.Collections;

/**
 * A layout of channels without speaker positions: every channel is {@link ChannelType#DISCRETE}
 * and the layout's mask is 0.
 */
public class DiscreteChannelLayout extends MultiChannelLayout {

    public DiscreteChannelLayout(int channelCount) {
        super("Discrete " + channelCount, Collections.nCopies(channelCount, ChannelType.DISCRETE));
    }
}
