/*
 * Reduces media to its display width and height and lets a subclass turn that pair into a value.
 * For a StreamPair, the first stream supplies both dimensions; for video, the VideoStream itself
 * does. MediaVariable's evaluate decides which of the two computeValue overloads runs, by media
 * type.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;

import java.util.Set;

public abstract class DimensionVariable extends MediaVariable {
  protected DimensionVariable( String name, String label, String description, Set<VariableContext> contexts ) {
    super(name, label, description, contexts);
  }

  public DimensionVariable( String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> definitions ) {
    super(name, label, description, contexts, definitions );
  }

  @Override
  protected Object computeValue(StreamPair streams) {
    return computeValue( streams.getFirst().getDisplayWidth(), streams.getFirst().getDisplayHeight() );
  }

  @Override
  protected Object computeValue(VideoStream videoStream) {
    return computeValue( videoStream.getDisplayWidth(), videoStream.getDisplayHeight() );
  }

  protected abstract Object computeValue(int width, int height);
}
