package de.lanteno.media.av.filter;

import de.lanteno.attribute.AbstractAttributeContext;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.streams.Stream2;

/**
 * Gives every filter empty reset and dispose, and logs it by its simple class name. A filter serves
 * the library's pipeline (configure(Track)) and the program's (configure(Stream2)); a filter
 * written for one of them does not apply to the streams of the other.
 */
public abstract class BaseFilter extends AbstractAttributeContext implements FrameFilter, Filter {

    @Override
    public Decision configure(Track track) {
        return Decision.of(Action.IGNORE);
    }

    @Override
    public StageResult configure(Stream2 stream) {
        return StageResult.of(FrameFilter.Action.IGNORE);
    }

    /**
     * A filter overrides process or process2; each of the two passes on to the other.
     */
    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        return process2(buffer);
    }
    
    @Override
    public void reset() {
    }
    
    @Override
    public void dispose() {
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
