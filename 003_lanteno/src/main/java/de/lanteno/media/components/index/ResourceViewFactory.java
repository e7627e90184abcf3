/*
 * Package-level factory. Each method wraps a VolumeProvider, or for newTask a RecentsEventType, in
 * a new object and passes its arguments through unchanged. newView is the route to ProviderView's
 * package-private constructor from this package.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Path2;

import java.util.Collection;

class ResourceViewFactory
{
	static VolumeLifecycleEvent newUpdater(VolumeProvider provider)
	{
		return new VolumeLifecycleEvent(provider);
	}
	
	static ProviderView newView(VolumeProvider provider)
	{
		return new ProviderView(provider);
	}
	
	static VolumeUpdateEvent newRefresher(VolumeProvider item)
	{
		return new VolumeUpdateEvent(item);
	}
	
	static VolumeStateEvent newIndexer(VolumeProvider item)
	{
		return new VolumeStateEvent(item);
	}
	
	static VolumeResourceEvent newSyncJob(VolumeProvider item, VolumeResourceEvent.ResourceEventType type, Collection<Path2> paths)
	{
		// The fourth constructor argument is always false when the event comes from this factory.
		return new VolumeResourceEvent(item, type, paths, false);
	}
	
	static VolumeIndexRunEvent newTransaction(VolumeProvider item, Object payload, VolumeIndexRunEvent.RunEventType type)
	{
		return new VolumeIndexRunEvent(item, payload, type);
	}
	
	static RecentsEvent newTask(RecentsEventType type)
	{
		return new RecentsEvent(type);
	}
}
