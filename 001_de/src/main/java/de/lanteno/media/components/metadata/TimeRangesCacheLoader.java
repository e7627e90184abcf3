package de.lanteno.media.components.metadata;

import com.google.common.cache.CacheLoader;

import de.lanteno.content.Folder;

/**
 * Load time ranges from the descriptive metadata store.
 */
class TimeRangesCacheLoader extends CacheLoader<Folder, TimeRangeList>
{
	/** owning cache */
	final MediaMetadataCache owner;

	/**
	 * @param owner the parent cache
	 */
	TimeRangesCacheLoader( final MediaMetadataCache owner )
	{
		super();
		this.owner = owner;
	}

	@Override
	public TimeRangeList load( final Folder key )
	{
		final TimeRangeList timeRanges = owner.descriptiveMetadataStore.readPreAssignments( key );
		// Guava caches reject null loads, so absent ranges are cached as the shared empty
		// instance.
		return timeRanges != null ? timeRanges : EmptyTimeRanges.getInstance();
	}
}
