package de.lanteno.me.resource;

/**
 * Common type of the stream entries of a version 2 metadata answer.
 */
public interface StreamMetaDataV2 {
}
