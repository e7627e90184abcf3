package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;

import java.util.Set;

/**
 * Base for variables read from the audio track of the item's MediaContainer. Subclasses implement
 * extractClip.
 */
public abstract class ClipVariable extends AvVariable {

    //--- public constructors ----------------------------------------------------------------------------------------

    public ClipVariable(String name, String label, String description, Set<Context> contexts) {
        super(name, label, description, contexts);
    }

    public ClipVariable(String name, String label, String description, Set<Context> contexts, Set<VariableDefinition<?>> requiredVariables) {
        super(name, label, description, contexts, requiredVariables);
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    @Override
    public Object extractAv(MediaContainer container) {

        final AudioTrack audioTrack = container.getAudioTrack();
        // No audio track gives null, which VariableLoader turns into "". extractClip is never
        // called with null.
        if(audioTrack == null) {
            return null;
        }
        return extractClip(audioTrack);
    }

    //--- protected methods ------------------------------------------------------------------------------------------

    /**
     * Extract the media information of interest.
     *
     * @param stream
     *     the media stream to read the information from
     * @return the media information to be used in renaming
     */
    protected abstract Object extractClip(AudioTrack stream);
}
