/*
 * Identifies a track's stream. It carries the parent IDs that StreamPredicates walks as ancestry,
 * plus the config and operation that created it. Equality and hash code use only the id string, so
 * parents, config and operation never affect map or list lookups.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

public class StreamID {

  private String id;
  private ImmutableList<StreamID> parents;
  private AVPipeline2 config;
  private AVPipeline2.StreamAction operation;

  StreamID(String id, ImmutableList<StreamID> parents, AVPipeline2 config,
      AVPipeline2.StreamAction operation) {
    this.id = id;
    this.parents = parents;
    this.config = config;
    this.operation = operation;
  }


  public AVPipeline2.StreamAction getOperation() {
    return operation;
  }

  public ImmutableList<StreamID> getParents() {
    return parents;
  }

  public AVPipeline2 getConfig() {
    return config;
  }


  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StreamID)) {
      return false;
    }
    StreamID other = (StreamID) o;
    return this.id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public String toString() {
    return "[StreamID: " + this.id + "]";
  }
}
