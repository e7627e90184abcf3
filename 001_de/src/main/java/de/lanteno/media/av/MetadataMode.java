package de.lanteno.media.av;

/**
 * Selects which of MediaBuffer's two metadata maps getMetadataMap returns.
 */
public enum MetadataMode {

	PROPAGATE,
	CHECK
}
