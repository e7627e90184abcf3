/*
 * One selectable source channel: trackNumber and channelIndex (zero-based within its layout)
 * become the row's selection, while audioNumber, the one-based position among the source mappings,
 * plus layout and channel only shape its label.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;

class ChannelChoice {
    public final int            trackNumber;
    public final int            audioNumber;
    public final ChannelLayout  layout;
    public final int            channelIndex;
    public final ChannelType    channel;

    final ChannelMappingRow     owner;
    
    ChannelChoice(ChannelMappingRow owner, int trackNumber, int audioNumber, ChannelLayout layout, int channelIndex, ChannelType channel) {
        this.owner = owner;
        this.trackNumber = trackNumber;
        this.audioNumber = audioNumber;
        this.layout = layout;
        this.channel = channel;
        this.channelIndex = channelIndex;
    }

}
