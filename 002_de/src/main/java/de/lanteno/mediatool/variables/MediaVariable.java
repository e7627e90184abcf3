package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.model.MediaCategory;
import de.lanteno.model.MediaFile;

import java.util.Set;

/**
 * Base for variables that read both video and image items. Each category has its own extractor.
 */
public abstract class MediaVariable extends Variable {

    //--- public constructors ----------------------------------------------------------------------------------------

    protected MediaVariable(String name, String label, String description, Set<Context> contexts) {
        super(name, label, description, contexts);
    }

    public MediaVariable(String key, String label, String description, Set<Context> contexts, Set<VariableDefinition<?>> requiredVariables) {
        super(key, label, description, contexts, requiredVariables);
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    @Override
    public Object evaluate(EvaluationContext context) {

        final MediaFile item = context.getSource().getItem();

        // Only VIDEO and IMAGE items are read. Audio, text and application items give null, and so
        // "" once resolved.
        final MediaCategory mediaCategory = item.getMediaType().getCategory();
        if(mediaCategory == MediaCategory.VIDEO) {
            // A video item is read through its MediaContainer's video track.
            final MediaContainer container = item.lookup(MediaContainer.class);
            final VideoTrack videoStream = container.getVideoTrack();
            // No video track gives null; extractStream is never called with null.
            if(videoStream == null) {
                return null;
            }
            return extractStream(videoStream);
        }
        else if(mediaCategory == MediaCategory.IMAGE) {
            // Image items are read through a TrackPair instead of a MediaContainer.
            final TrackPair media = item.lookup(TrackPair.class);
            return extractImage(media);
        }
        return null;
    }


    /**
     * Extract the media information of interest.
     *
     * @param stream
     *     the media stream to read the information from
     * @return the media information to be used in renaming
     */
    protected abstract Object extractStream(VideoTrack stream);


    /**
     * Extract the media information of interest. This is used for image items.
     *
     * @param media
     *     the media stream to read the information from
     * @return the media information to be used in renaming
     */
    protected abstract Object extractImage(TrackPair media);
}
