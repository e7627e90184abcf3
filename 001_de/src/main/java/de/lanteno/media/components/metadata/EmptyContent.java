/*
 * Single shared empty detection result that ContentCacheLoader returns when nothing is cached,
 * since a Guava cache loader may not return null.
 */
package de.lanteno.media.components.metadata;

import java.util.Collections;

import de.lanteno.media.components.format.DetectionResult;

/**
 * Empty content to be cached
 */
class EmptyContent extends DetectionResult
{
	private static final EmptyContent INSTANCE = new EmptyContent();

	private EmptyContent()
	{
		super( null, Collections.emptySet() );
	}

	public static EmptyContent getInstance()
	{
		return INSTANCE;
	}
}
