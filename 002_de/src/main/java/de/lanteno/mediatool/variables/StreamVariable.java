package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;

import java.util.Set;

/**
 * Base for variables read from the video track of the item's MediaContainer. Subclasses implement
 * extractStream.
 */
public abstract class StreamVariable extends AvVariable {

    //--- public constructors ----------------------------------------------------------------------------------------

    public StreamVariable(String name, String label, String description, Set<Context> contexts) {
        super(name, label, description, contexts);
    }

    public StreamVariable(String name, String label, String description, Set<Context> contexts, Set<VariableDefinition<?>> requiredVariables) {
        super(name, label, description, contexts, requiredVariables);
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    @Override
    public Object extractAv(MediaContainer container) {

        final VideoTrack videoTrack = container.getVideoTrack();
        // No video track gives null, which VariableLoader turns into "". extractStream is never
        // called with null.
        if(videoTrack == null) {
            return null;
        }
        return extractStream(videoTrack);
    }

    //--- protected methods ------------------------------------------------------------------------------------------

    /**
     * Extract the media information of interest.
     *
     * @param stream
     *     the media stream to read the information from
     * @return the media information to be used in renaming
     */
    protected abstract Object extractStream(VideoTrack stream);
}
