package de.lanteno.media.av.mxf;

/**
 * One parsed MXF packet, handed to a {@link MetadataVisitor}.
 */
public interface Metadata {

  KlvPacket getKlvPacket();
}
