/*
 * Narrows audio/video metadata evaluation to the main video stream. evaluateAvMetadata receives
 * the source item and its MediaContainer, takes the container's main video stream and passes it
 * with the item to the subclass's computeValue. Media without a main video stream evaluates to
 * null, and computeValue is not called.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.SourceItem;

import java.util.Set;

public abstract class VideoTrackVariable extends AvMetadataVariable {
  public VideoTrackVariable( String name, String label, String description, Set<VariableContext> contexts ) {
    super(name, label, description, contexts);
  }

  public VideoTrackVariable( String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> definitions ) {
    super(name, label, description, contexts, definitions );
  }

  @Override
  public Object evaluateAvMetadata( SourceItem item, MediaContainer mediaMetaData) {
    VideoStream videoStream = mediaMetaData.getMainVideoStream();
    if ( videoStream == null ) {
      return null;
    }

    return computeValue( item, videoStream );
  }

  protected abstract Object computeValue(SourceItem item, VideoStream videoStream);
}
