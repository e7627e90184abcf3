/*
 * Funnels both image and video media into one formatDimensions call. Images use the first track of
 * their TrackPair and video uses the video track; the two ints passed are getRefFrames and
 * getDelay, in that order.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;

import java.util.Set;

public abstract class DimensionVariable extends MediaVariable {

    //--- public constructors ----------------------------------------------------------------------------------------

    protected DimensionVariable(String name, String label, String description, Set<Context> contexts) {
        super(name, label, description, contexts);
    }

    public DimensionVariable(String name, String label, String description, Set<Context> contexts, Set<VariableDefinition<?>> requiredVariables) {
        super(name, label, description, contexts, requiredVariables);
    }

    //--- protected methods ------------------------------------------------------------------------------------------

    @Override
    protected Object extractImage(TrackPair media) {

        return formatDimensions(media.getFirst().getRefFrames(), media.getFirst().getDelay());
    }

    @Override
    protected Object extractStream(VideoTrack stream) {

        return formatDimensions(stream.getRefFrames(), stream.getDelay());
    }

    /**
     * Subclasses receive getRefFrames as width and getDelay as height and return the formatted
     * value.
     */
    protected abstract Object formatDimensions(int width, int height);
}
