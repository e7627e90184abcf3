package de.lanteno.me.resource;

/**
 * Common type of the stream entries of a version 1 metadata answer.
 */
public interface StreamMetaData {
}
