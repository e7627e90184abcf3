/*
 * Immutable entry of the channel combo box, describing one channel of one source audio track.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;

class ChannelItem {
    public final int track;
    /**
     * The 1-based position of the source pair in the dialog's pair list, shown in the label; track
     * holds the pair's own number instead.
     */
    public final int position;
    public final ChannelLayout layout;
    /**
     * A 0-based index into the channel list of layout.
     */
    public final int channel;
    public final ChannelType channelType;

    final ChannelMappingPanel owner;

    ChannelItem(
            ChannelMappingPanel owner,
            int track,
            int position,
            ChannelLayout layout,
            int channel,
            ChannelType channelType) {

        this.owner = owner;
        this.track = track;
        this.position = position;
        this.layout = layout;
        this.channel = channel;
        this.channelType = channelType;
    }
}
