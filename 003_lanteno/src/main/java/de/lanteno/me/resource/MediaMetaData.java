package de.lanteno.me.resource;

/**
 * Common type of the metadata answers: AV media or pictures.
 */
public interface MediaMetaData {
}
