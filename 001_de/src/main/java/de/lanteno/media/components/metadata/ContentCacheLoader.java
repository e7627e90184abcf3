package de.lanteno.media.components.metadata;

import com.google.common.cache.CacheLoader;

import de.lanteno.content.Folder;
import de.lanteno.media.components.format.DetectionResult;

/**
 * Load detection results from the owning cache.
 */
class ContentCacheLoader extends CacheLoader<Folder, DetectionResult>
{
	/** owning cache */
	final MediaMetadataCache owner;

	/**
	 * @param owner the parent cache
	 */
	ContentCacheLoader( final MediaMetadataCache owner )
	{
		super();
		this.owner = owner;
	}

	@Override
	public DetectionResult load( final Folder key )
	{
		final DetectionResult result = owner.getCachedMetadata( key, DetectionResult.class );
		// A Guava CacheLoader may not return null, so a missing result is cached as the shared
		// empty instance instead.
		return result != null ? result : EmptyContent.getInstance();
	}
}
