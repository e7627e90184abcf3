/*
 * Abstract base for filters that accept only video tracks: configure rejects any other track,
 * stores the accepted one in stream for subclasses, and otherwise always applies. A line alignment
 * attribute, defaulting to 32, is what getCoalesce returns.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.filter.FrameFilter.Decision;

import com.google.common.base.Preconditions;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;

public abstract class VideoStreamFilter extends BaseFilter implements CoalescingFilter {

    protected Attribute2<Integer> lineAlignment;
    protected Track stream;
    
    public VideoStreamFilter() {
        this.lineAlignment = Attributes2.create("lineAlignment", 32, false, Integer.class, this);
    }

    @Override
    public Attribute2<Integer> getCoalesce() {
        return lineAlignment;
    }
    
    @Override
    public Decision configure(Track track) {
        // A non-video track throws IllegalArgumentException here rather than being ignored.
        Preconditions.checkArgument(track instanceof VideoTrack, "Not a video stream");
        stream = track;
        return Decision.of(Action.APPLY);
    }

}
