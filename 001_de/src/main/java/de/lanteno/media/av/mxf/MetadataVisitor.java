package de.lanteno.media.av.mxf;

/**
 * Receives the packets {@link MxfReader} parses.
 */
public interface MetadataVisitor {

  /**
   * @return false to stop parsing
   */
  boolean visit(Metadata metadata);
}
