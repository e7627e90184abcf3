/*
 * Dispatches on the source item's media type. For video, the item is adapted to MediaContainer and
 * its main video stream goes to computeValue. For images, the item is adapted to StreamPair and
 * that pair goes to the other overload. Any other media type, a video without a main stream, or an
 * IOException while reading the content type gives null.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;

import java.io.IOException;
import java.util.Set;

public abstract class MediaVariable extends Variable {
  protected MediaVariable( String name, String label, String description, Set<VariableContext> contexts ) {
    super(name, label, description, contexts);
  }

  public MediaVariable( String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> definitions ) {
    super(name, label, description, contexts, definitions );
  }

  @Override
  public Object evaluate( EvaluationContext context ) {
    Object value = null;
    RegularFile regularFile = context.getSource().getItem();
    MediaType mediaType;
    try {
      // Reading the content type can fail with an IOException; evaluation then ends with null
      // instead of propagating the error.
      mediaType = regularFile.getContentType().getMediaType();
    } catch ( IOException e ) {
      return null;
    }
    if ( mediaType == MediaType.VIDEO ) {
      VideoStream videoStream = regularFile.adaptTo(MediaContainer.class).getMainVideoStream();
      if ( videoStream != null ) {
        value = computeValue( videoStream );
      }
    } else if ( mediaType == MediaType.IMAGE ) {
      value = computeValue( regularFile.adaptTo( StreamPair.class ) );
    }
    return value;
  }

  protected abstract Object computeValue(StreamPair streamPair);
  protected abstract Object computeValue(VideoStream videoStream);
}
