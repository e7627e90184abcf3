package de.lanteno.media.components.index;

import de.lanteno.content.Path2;

import java.util.Collection;

/**
 * Each method only constructs the named object around the given provider or type.
 */
class ResourceViewFactory
{
	static VolumeLifecycleEvent newUpdater(MediaProvider provider)
	{
		return new VolumeLifecycleEvent(provider);
	}
	
	static ProviderView newView(MediaProvider provider)
	{
		return new ProviderView(provider);
	}
	
	static VolumeUpdateEvent newRefresher(MediaProvider item)
	{
		return new VolumeUpdateEvent(item);
	}
	
	static VolumeStateEvent newIndexer(MediaProvider item)
	{
		return new VolumeStateEvent(item);
	}
	
	static VolumeResourceEvent newSyncJob(MediaProvider item, VolumeResourceEvent.ResourceEventType type, Collection<Path2> paths)
	{
		// Sync jobs are always created with the final flag set to false.
		return new VolumeResourceEvent(item, type, paths, false);
	}
	
	static VolumeIndexRunEvent newTransaction(MediaProvider item, Object payload, VolumeIndexRunEvent.RunEventType type)
	{
		return new VolumeIndexRunEvent(item, payload, type);
	}
	
	static RecentsEvent newTask(RecentsEvent.RecentsEventType type)
	{
		return new RecentsEvent(type);
	}
}
