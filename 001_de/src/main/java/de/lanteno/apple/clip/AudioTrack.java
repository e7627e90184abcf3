/*
 * Audio track that spans a start and an end time, with a layout that drives the isMono, isStereo
 * and isSurround checks and a map from channel index to role.
 */
package de.lanteno.apple.clip;

import de.lanteno.media.av.time.TimeValue;

import java.util.HashMap;
import java.util.Map;

public class AudioTrack {

    private final TimeValue start;

    private final TimeValue end;

    /**
     * Stays UNSPECIFIED until setLayout is called, so all three layout checks return false.
     */
    private ChannelLayout layout = ChannelLayout.UNSPECIFIED;

    private Map<Integer, ChannelRole> channels = new HashMap<>();

    public AudioTrack(final TimeValue start, final TimeValue end) {
        this.start = start;
        this.end = end;
    }

    public TimeValue getStart() {
        return start;
    }

    public TimeValue getEnd() {
        return end;
    }

    public void setLayout(final ChannelLayout layout) {
        this.layout = layout;
    }

    public boolean isMono() {
        return this.layout == ChannelLayout.MONO;
    }

    public boolean isStereo() {
        return this.layout == ChannelLayout.STEREO;
    }

    public boolean isSurround() {
        return this.layout == ChannelLayout.SURROUND;
    }

    public void putChannel(final int channel, final ChannelRole role) {
        // A second role for the same index replaces the first; getChannels exposes this live map.
        this.channels.put(channel, role);
    }

    public Map<Integer, ChannelRole> getChannels() {
        return this.channels;
    }
}
